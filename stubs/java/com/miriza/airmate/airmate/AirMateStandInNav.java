/*
 * Part of the backend stand-in (see AirMateNativeStandIn): the navigation group. A recorded
 * flight's GPX is "uploaded" by copying it into the server folder, under gpx/<account id>/, as
 * the maker's server would keep it for the signed-in account.
 */
package com.miriza.airmate.airmate;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

class AirMateStandInNav {

    // 0 kept on the server; 1 without an account or a readable file
    static synchronized int upload_gpx_file(long hnd, String full_fp, String auth_string) {
        String[] a = AirMateNativeStandIn.account_of(AirMateNativeStandIn.dev(hnd));
        File src = new File(full_fp);
        if (a == null || !src.isFile()) return 1;
        File dir = new File(AirMateNativeStandIn.server_dir(), "gpx" + File.separator + a[0]);
        try {
            Files.createDirectories(dir.toPath());
            Files.copy(src.toPath(), new File(dir, src.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            return 1;
        }
        return 0;
    }
}
