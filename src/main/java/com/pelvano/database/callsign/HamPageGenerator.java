/*
 * Builds the HTML page for one callsign record by filling a Chunk template named "ham". It fills
 * the template with escaped record fields, derived address and license text, award markup,
 * location-based bearing, distance, sunrise and sunset, and picture details. It reads and writes
 * shared state on main: it clears the UI, compares against currentCall, returns main.callPageData
 * when the same call comes again, and records history. It also fills main.compassData with
 * bearing, distance and magnetic declination for other code to read. The observer position comes
 * from main.LocService, either the live fix or the reference point, depending on main.use_gps.
 */
package com.pelvano.database.callsign;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.x5.template.Chunk;
import com.x5.template.Theme;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HamPageGenerator {


    private QRZAssistant main;

     HamPageGenerator(QRZAssistant main) {
        this.main=main;
    }

    /**
     * Encodes HTML special characters through TextUtils.htmlEncode. A null input returns null
     * instead of throwing, so absent fields can be passed straight in.
     */
    private static String escapeHtml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    public String generateHam(QRZDataService qrzData) {

        String path = main.getFilesDir().toString();
        String baseDir = "file://"+path;
        String license = "";
        main.uiClear();




        if (qrzData.hasCallsign()) {



            // Exact, case-sensitive comparison. currentCall is updated before any rendering, so
            // the new call is marked current even if rendering later fails.
            if (qrzData.Callsign("call").equals(main.currentCall)) {

                return main.callPageData;
            } else {
                main.currentCall = qrzData.Callsign("call");
            }

            HashMap<String, String> data = qrzData.getCallsignMap();

            // Resource URLs point to the files directory when a VERSION file exists there, and
            // otherwise to the bundled assets.
            if (!(new File(path, "VERSION").exists()))
                baseDir="file:///android_asset";



            QrzTemplates templates = new QrzTemplates(main.getBaseContext(), path);
            Theme theme = new Theme(templates);
            // The template is found through QrzTemplates rooted at the files directory.
            Chunk theChunk = theme.makeChunk("ham", "chtml");

            StringBuilder awardIcons;


            Location from;

            // A record without a usable lat/lon gets no bearing, distance, sunrise or sunset.
            boolean located = true;
            try {
                // Called only to test whether the record's position parses. The returned value is
                // discarded.
                qrzData.getLocation();
            } catch (NumberFormatException e) {
                located = false;
            }

            if(main.use_gps)
                from=main.LocService.getLocation();
            else
                from=main.LocService.getReferenceLocation();

            String bearing = located ? qrzData.getBearing(from) : "";
            String distm = located ? qrzData.getDistMiles(from) : "";
            String distk = located ? qrzData.getDistKm(from) : "";

            // A zero-mile distance forces the bearing to "0".
            if (distm.equals("0"))
                bearing="0";


            awardIcons = new StringBuilder();


            if (qrzData.getAwardsList().size() > 0) {

                for (HashMap<String,String> award : qrzData.getAwardsList()) {
                    // The markup keeps the literal {$files_dir} tag inside the value, and the
                    // award id becomes part of the CSS class.
                    awardIcons.append("<img src='{$files_dir}/1x1.png' class='ml1 z05 a");
                    awardIcons.append(escapeHtml(award.get("awardid")));
                    awardIcons.append("' />");
                }

            }




            theChunk.set("files_dir", baseDir);


            // us is true only when the dxcc field is exactly "291". It selects the county row, the
            // license wording and the address form.
            Boolean us = qrzData.Callsign("dxcc").equals("291");


            theChunk.set("l_county", us ? "" : "none");


            if (us) {
                if (qrzData.Callsign("efdate").length() > 0) {
                    String class_des = "";
                    // Maps the one-letter class code to a word. An unlisted code leaves class_des
                    // empty.
                    switch (qrzData.Callsign("class")) {
                        case "A":
                            class_des = "Advanced";
                            break;
                        case "E":
                            class_des = "Extra";
                            break;
                        case "G":
                            class_des = "General";
                            break;
                        case "T":
                            class_des = "Technician";
                            break;
                        case "N":
                            class_des = "Novice";
                            break;
                        case "C":
                            class_des = "Club";
                            break;
                        case "P":
                            class_des = "Tech+";
                            break;

                    }
                    // Class "E" gives "Extra Class, " followed by efdate, a space and codes. An
                    // unlisted code starts the text with " Class, ".
                    license = class_des + " Class, " + qrzData.Callsign("efdate") + " " + qrzData.Callsign("codes");
                }
            } else
                license = qrzData.Callsign("class");


            // A us record with no efdate reaches here with an empty license, so l_license is set
            // instead.
            if (license != null && license.length() > 0)
                theChunk.set("license", escapeHtml(license));
            else
                theChunk.set("l_license", "none");

            String expdate = qrzData.Callsign("expdate");

            // An empty, null or all-zero expdate all count as no expiry date.
            if (expdate != null && expdate.length() > 0 && !expdate.equals("0000-00-00"))
                theChunk.set("expdate", escapeHtml(expdate));
            else
                theChunk.set("l_expdate", "none");

                String addr = "";
                String addr2_zip = data.get("zip");




                if (us) {

                    // A 9-digit zip is split 5+4: "123456789" becomes "12345-6789". Other lengths
                    // stay as given.
                    if (addr2_zip.length() == 9) {
                        addr2_zip = addr2_zip.substring(0, 5) + "-" + addr2_zip.substring(5);


                    }

                    addr = data.get("addr2") + " " + data.get("state") + ", " + addr2_zip;
                } else {
                    // Outside us the same line is built, then the country is appended.
                    addr = data.get("addr2") + " " + data.get("state") + ", " + addr2_zip;

                    addr = addr + " " + qrzData.Callsign("country");
                }

                theChunk.set("longaddr", escapeHtml(addr));

            if (awardIcons.length() > 0)
                theChunk.set("awards", awardIcons.toString());
            else
                theChunk.set("l_awards", "none");

            String user = qrzData.Callsign("user");

            // The user row is filled only when it names a different call, compared ignoring case.
            if (user != null && user.length() > 0 && !user.equalsIgnoreCase(qrzData.Callsign("call")))
                theChunk.set("user", escapeHtml(user));
            else
                theChunk.set("l_user", "none");

            theChunk.set("longname", escapeHtml(qrzData.Callsign("longname")));


            // Each map field is set under its own key, escaped, and a null or empty one sets
            // l_<key> instead. This runs after the specific fields above, so a map key with one of
            // their names is set a second time here.
            for (Map.Entry<String, String> field : data.entrySet()) {
                String key = field.getKey();
                String value = field.getValue();
                if (value != null && value.length() > 0) {

                    theChunk.set(key, escapeHtml(value));
                } else {

                    theChunk.set("l_" + key, "none");
                }


            }



            theChunk.set("callsign", escapeHtml(data.get("call")));

            // History gets the xref value when one is present, and the call otherwise.
            String xref = data.get("xref");
            if (xref != null && xref.length() > 0)
                main.addHistory(xref);
            else
                main.addHistory(qrzData.Callsign("call"));

            boolean xdb = false;

            if (qrzData.hasMember()) {

                String scids = qrzData.Member("secondary_group_ids");


                // Exact token match, so "153" or " 53" with a leading space does not count.
                String[] tokens = scids.split(",");
                for (String token : tokens) {
                    if (token.equals("53")) {
                        xdb = true;
                        break;
                    }
                }


            }

            if (!xdb)
                theChunk.set("l_verified", "none");


            theChunk.set("bearing", bearing);
            theChunk.set("distm", distm);
            theChunk.set("distk", distk);

            if (located) {
                Double ham_lat=Double.parseDouble(qrzData.Callsign("lat"));
                Double ham_lon=Double.parseDouble(qrzData.Callsign("lon"));
                com.luckycatlabs.sunrisesunset.dto.Location location = new com.luckycatlabs.sunrisesunset.dto.Location(ham_lat,ham_lon);
                // Times are computed for the record's coordinates on today's date in the UTC zone,
                // and set as the calculator's formatted strings.
                SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, "UTC");
                Calendar cal  = Calendar.getInstance();

                theChunk.set("sunrise",calculator.getOfficialSunriseForDate(cal));
                theChunk.set("sunset",calculator.getOfficialSunsetForDate(cal));
            }
            // The flag reaches the template as the text "true" or "false".
            theChunk.set("auto_load",main.auto_load?"true":"false");



            // With an image, the caption names the call. Without one, image_loc is the text
            // "none".
            if (qrzData.Callsign("image").length() > 0) {

                theChunk.set("im_caption", "<br />" + escapeHtml(qrzData.Callsign("call")) + " image from QRZ.COM");
                theChunk.set("has_pic","true");
                theChunk.set("image_loc",escapeHtml(qrzData.Callsign("image")));


            } else
            {
                theChunk.set("im_caption", "No picture available");
                theChunk.set("has_pic","false");
                theChunk.set("image_loc","none");

            }

            // A second, fuller award list with name and grant date. It is independent of awardIcons
            // above, and both mark l_awards when empty.
            StringBuilder awardlist= new StringBuilder();

            if(qrzData.hasAwards()) {

                for (HashMap<String, String> award : qrzData.getAwardsList()) {
                            awardlist.append("<tr><td class='pt'>");
                    awardlist.append("<img src='{$files_dir}/1x1.png' class='z05 a");
                    awardlist.append(escapeHtml(award.get("awardid")));
                        awardlist.append("' /></td><td>");
                        awardlist.append("<span class='f7 green'>");
                        awardlist.append(escapeHtml(award.get("name")));
                        awardlist.append("</span>");
                        awardlist.append("<br /><span class='f6'>");
                        awardlist.append(escapeHtml(award.get("granted")));
                        awardlist.append("</span></td></tr>\n");

                    }

                theChunk.set("awardlist", awardlist.toString());
            } else
                theChunk.set("l_awards","none");

            if (qrzData.hasMember()) {
                String member_custom_title = qrzData.Member("custom_title");

                if (member_custom_title != null && member_custom_title.length() > 0)
                    theChunk.set("title", escapeHtml(member_custom_title));
                else
                    theChunk.set("l_title", "none");
            } else
                theChunk.set("l_title", "none");


            // LocationService stores the declination in the location's extras. Missing extras
            // leave 0.0, and getDouble also returns 0.0 when the key is absent.
            Bundle extras = from.getExtras();
            Double declination = 0.0;
            if (extras != null) declination = extras.getDouble("declination");

            // Locale.US keeps a dot as the decimal separator: 3.456 becomes "3.46" and -12.0
            // becomes "-12.00".
            String declination_str = String.format(Locale.US, "%2.2f", declination);

            // Raw, unescaped values go into compassData, replacing those stored under these keys
            // for the previous call.
            main.compassData.putString("bearing", bearing);
            main.compassData.putString("distm", distm);
            main.compassData.putString("distk", distk);
            main.compassData.putString("callsign", qrzData.Callsign("call"));
            main.compassData.putString("longName", qrzData.Callsign("longname"));
            main.compassData.putString("QTH", qrzData.Callsign("shortQTH"));
            main.compassData.putString("gpss", main.use_gps?"ON":"OFF");
            main.compassData.putString("declination", declination_str);



            return theChunk.toString();


        } else

            return "<PAGE ERROR>";


    }
}
