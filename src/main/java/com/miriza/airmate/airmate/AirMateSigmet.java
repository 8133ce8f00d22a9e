/*
 * Holds seven string fields, each defaulting to empty, with no behavior.
 */
package com.miriza.airmate.airmate;

public class AirMateSigmet {
    String ref = "";
    String location = "";
    String date = "";
    String date_from = "";
    String date_to = "";
    String payload = "";
    String sigmet_nb = "";

}
