/*
 * Part of the backend stand-in (see AirMateNativeStandIn): the maker's account service, on the
 * server folder (system property airmate.server.dir). Registration and log-in (ws_cs), activation
 * by the mailed code (ws_ca) and its resending (ws_saa), profile and password change (ws_cp) and
 * password reset (ws_rp). Mail is "sent" by appending a line to the server's outbox.txt (and the
 * log); nothing activates an account but the code mailed for it.
 *
 * An account row is [id, nick, password sha-256, e-mail, country, home airport, language, device,
 * platform, activation code, activated 0/1, mobile, first name, last name, preferred airports].
 */
package com.miriza.airmate.airmate;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static com.miriza.airmate.airmate.AirMateNativeStandIn.ACCOUNTS;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.OUTBOX;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.TAG;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.USER;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.load;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.save;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.server_dir;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.user_row;

class AirMateStandInAccount {

    private static final int COLS = 15;
    private static final SecureRandom random = new SecureRandom();

    private static File accounts_file() {
        return new File(server_dir(), ACCOUNTS);
    }

    // rows written before the profile columns existed get them empty
    private static ArrayList<String[]> accounts() {
        ArrayList<String[]> rows = load(accounts_file());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).length < COLS) {
                String[] r = Arrays.copyOf(rows.get(i), COLS);
                for (int j = rows.get(i).length; j < COLS; j++) r[j] = "";
                rows.set(i, r);
            }
        }
        return rows;
    }

    private static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean valid_email(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String[] find(ArrayList<String[]> accounts, int col, String value) {
        for (String[] a : accounts)
            if (a[col].equalsIgnoreCase(value)) return a;
        return null;
    }

    private static String new_code() {
        return Integer.toString(100000 + random.nextInt(900000));
    }

    // "mails" a line to the account's address: the server outbox, and the log
    private static void mail(String[] a, String what) {
        String line = "To: " + a[3] + " | Nick: " + a[1] + " | " + what + "\n";
        File f = new File(server_dir(), OUTBOX);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "cannot write " + f, e);
        }
        Log.i(TAG, "mail to " + a[1] + " <" + a[3] + ">: " + what + " (" + f.getAbsolutePath() + ")");
    }

    // the device's user record now belongs to account a
    private static void sign_in(AirMateNativeStandIn.Device d, String[] a) {
        String[] u = new String[18];
        Arrays.fill(u, "");
        u[0] = a[0];
        u[1 + 5] = a[1];
        u[1 + 6] = a[3];
        u[1 + 7] = a[11];
        u[1 + 8] = a[5];
        u[1 + 9] = a[4];
        u[1 + 10] = a[6];
        u[1 + 12] = "0";
        u[1 + 13] = "0";
        u[1 + 14] = a[12];
        u[1 + 15] = a[13];
        u[1 + 16] = d.adb.continent(a[4]);
        ArrayList<String[]> r = new ArrayList<String[]>();
        r.add(u);
        save(d.f(USER), r);
    }

    // Callers pass (nick, password, country, e-mail, home airport, device, platform, language,
    // 1 register / 0 log in). Reply [status, suggested nick]: 1 logged in, 126 activation
    // needed, 3 nick taken, 114 bad e-mail, -10 cannot join, -11 bad login.
    static String[] ws_cs(AirMateNativeStandIn.Device d, String nick, String password, String country, String email,
                          String home, String device, String platform, String language, int register) {
        ArrayList<String[]> accounts = accounts();
        nick = nick.trim();
        String[] a;
        if (register == 1) {
            if (!valid_email(email.trim())) return new String[] {"114", ""};
            if (find(accounts, 1, nick) != null) {
                int n = 1;
                while (find(accounts, 1, nick + n) != null) n++;
                return new String[] {"3", nick + n};
            }
            if (nick.equals("") || password.equals("") || find(accounts, 3, email.trim()) != null)
                return new String[] {"-10", ""};
            int id = 0;
            for (String[] x : accounts) id = Math.max(id, Integer.parseInt(x[0]));
            a = new String[] {Integer.toString(id + 1), nick, sha256(password), email.trim(), country.trim().toUpperCase(Locale.US),
                    home.trim().toUpperCase(Locale.US), language, device, platform, new_code(), "0", "", "", "", ""};
            accounts.add(a);
            save(accounts_file(), accounts);
            mail(a, "Activation code: " + a[9]);
        } else {
            a = find(accounts, 1, nick);
            if (a == null || !a[2].equals(sha256(password))) return new String[] {"-11", ""};
        }
        sign_in(d, a);
        return new String[] {a[10].equals("1") ? "1" : "126", ""};
    }

    // mails a new activation code to the e-mail given (which becomes the account's); 0 sent
    static int ws_saa(AirMateNativeStandIn.Device d, String email) {
        ArrayList<String[]> accounts = accounts();
        String[] a = find(accounts, 0, user_row(d)[0]);
        if (a == null || a[10].equals("1") || !valid_email(email.trim())) return 1;
        a[3] = email.trim();
        String old_code = a[9];
        while (a[9].equals(old_code)) a[9] = new_code();
        save(accounts_file(), accounts);
        String[] u = user_row(d);
        u[1 + 6] = a[3];
        ArrayList<String[]> r = new ArrayList<String[]>();
        r.add(u);
        save(d.f(USER), r);
        mail(a, "Activation code: " + a[9]);
        return 0;
    }

    // 0 activated, 1 invalid code, 2 no account to activate
    static int ws_ca(AirMateNativeStandIn.Device d, String code) {
        ArrayList<String[]> accounts = accounts();
        String[] a = find(accounts, 0, user_row(d)[0]);
        if (a == null) return 2;
        if (!code.trim().equals(a[9])) return 1;
        a[10] = "1";
        save(accounts_file(), accounts);
        return 0;
    }

    // Callers pass (old password, new password, mobile, e-mail, home airport, first name, last
    // name, preferred airports); both passwords "" = profile only. 1 wrong old password, 2 no
    // account reachable, 0 saved (the wrapper takes every other value as success).
    static int ws_cp(AirMateNativeStandIn.Device d, String old_pwd, String new_pwd, String mobile, String email,
                     String home, String fname, String lname, String preferred) {
        ArrayList<String[]> accounts = accounts();
        String[] a = find(accounts, 0, user_row(d)[0]);
        if (a == null) return 2;
        if (!old_pwd.equals("") || !new_pwd.equals("")) {
            if (!a[2].equals(sha256(old_pwd))) return 1;
            a[2] = sha256(new_pwd);
        }
        if (valid_email(email.trim())) a[3] = email.trim();
        a[5] = home.trim().toUpperCase(Locale.US);
        a[11] = mobile;
        a[12] = fname;
        a[13] = lname;
        a[14] = preferred;
        save(accounts_file(), accounts);
        return 0;
    }

    // sets a new random password on the account and mails it; 0 sent
    static int ws_rp(AirMateNativeStandIn.Device d) {
        ArrayList<String[]> accounts = accounts();
        String[] a = find(accounts, 0, user_row(d)[0]);
        if (a == null) return 1;
        String pwd = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        a[2] = sha256(pwd);
        save(accounts_file(), accounts);
        mail(a, "Password reset, new password: " + pwd);
        return 0;
    }
}
