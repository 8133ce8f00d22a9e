package com.miriza.airmate.airmate;

/**
 * A fuel price or landing fee reported at an airport (ap_gf). fuel_unit 10 marks a landing fee.
 */
public class AirMateAirportFee {
    public double price = -1;
    public String username = "";
    public String comment = "";
    public AirMateAircraft.FuelType fuel_type = AirMateAircraft.FuelType.Unknown;
    public int fuel_unit = 0;
    public long date_created = -1;
    public long date_travel = -1;
    public String main_id = "";
    public int status = 0;
    public String fuel_currency = "";
    public double plane_weight = 0;
    public boolean landing_fee = false;

    public AirMateAirportFee() {
    }
}
