/*
 * Collects a person's property details, adds the device's last known location turned into an
 * address, and posts them all as a form to a server endpoint. onCreate finds the views, hides the
 * four location fields and registers the input patterns; the button then checks location
 * permission before calling showLocation. showLocation passes the fix to a worker thread for
 * geocoding, back to the main thread to fill the hidden fields and validate, then to a second
 * worker thread for the post, and finally to the main thread to read the response code. The fields
 * hold views shared across these steps.
 */
package com.example.showmap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Find_location extends AppCompatActivity {


    /**
     * Created once in onCreate and used by showLocation only to read the last known location; no
     * live updates are requested.
     */
    FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Latitude, Longitude, state and city are hidden and never typed into; showLocation fills them
     * from the geocoder result, and they are posted with the rest of the form.
     */
    EditText Latitude,Longitude ,state,city;
    EditText fullName,phoneNo,propertyNo ,block ,district;
    /**
     * The patterns are registered in onCreate, but validate() runs only after a location has been
     * found and geocoded, so a bad form is flagged only once a fix exists.
     */
    AwesomeValidation awesomeValidation ;

    /**
     * Gives true only when there is an active network that is connected or connecting.
     * getActiveNetworkInfo returns null with no default network, which gives false.
     */
    boolean internet_connection() {
        // Get Connectivity Manager
        ConnectivityManager connect = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Check for network connections
        if ( connect.getActiveNetworkInfo() != null && connect.getActiveNetworkInfo().isConnectedOrConnecting() ) {

            return true;
        } else {
            return false;
        }
    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_location);
        Button button = findViewById(R.id.Add_loc);

        fullName=findViewById(R.id.name);
        phoneNo=findViewById(R.id.phoneNo);
        propertyNo=findViewById(R.id.property);
        block=findViewById(R.id.block);
        district=findViewById(R.id.district);

        state=findViewById(R.id.state);
        city=findViewById(R.id.city);


        Latitude=findViewById(R.id.Latitude);
        Longitude=findViewById(R.id.Longitude);

        // GONE removes these from the layout but keeps their text, which showLocation writes and
        // reads back before posting.
        state.setVisibility(View.GONE);
        city.setVisibility(View.GONE);
        Latitude.setVisibility(View.GONE);
        Longitude.setVisibility(View.GONE);





        //validation
        awesomeValidation  = new AwesomeValidation(ValidationStyle.BASIC);
        // Name, property, block and district share one pattern that matches when any line holds a
        // non-whitespace character, so "  x" passes but an empty or all-blank field fails.
        awesomeValidation.addValidation(this, R.id.name, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.invalid_name);
        // An optional leading plus and then 10 to 13 digits with nothing else: "0123456789"
        // passes, while "12345" and "012-3456789" fail.
        awesomeValidation.addValidation(this, R.id.phoneNo, "^[+]?[0-9]{10,13}$", R.string.invalid_mopile);
        awesomeValidation.addValidation(this, R.id.property, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.invalid_property);
        awesomeValidation.addValidation(this, R.id.block, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.invalid_block);
        awesomeValidation.addValidation(this, R.id.district, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.invalid_district);
        fusedLocationProviderClient= LocationServices.getFusedLocationProviderClient(this);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The location is read only when fine-location permission is already granted.
                // Otherwise permission is requested with code 44, and this tap ends without
                // reading a location.
                if (ActivityCompat.checkSelfPermission(Find_location.this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED){

                    showLocation();
                }else{

                    ActivityCompat.requestPermissions(Find_location.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},44);

                }

            }
        });

    }



    /**
     * Chains four hops: the fused client's task result on the main thread, the geocoder lookup on
     * a worker thread, view filling and validation on the main thread, the HTTP post on a second
     * worker thread, and response handling back on the main thread. Each hop starts only when the
     * previous one succeeds, except that a failed post still reaches response handling with a null
     * response.
     */
    private void showLocation() {

        fusedLocationProviderClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                // getLastLocation can complete with null when no recent fix exists, or fail when
                // location services are unavailable. Both fall through to the "Location null error" toast.
                Location location = task.isSuccessful() ? task.getResult() : null;

                // A null location skips geocoding and the post completely; only the toast below is
                // shown.
                if (location != null){

                    // Built with the default locale, so the administrative area and locality names
                    // come back in the device language.
                    Geocoder geocoder = new Geocoder(Find_location.this, Locale.getDefault());


                    // The lookup and the post below block, so each runs on a worker thread and hands
                    // on to the main thread, which fills the views and shows the answer.
                    new Thread(new Runnable() {
                    @Override
                    public void run() {
                    try {

                        // Asks for at most one result and uses only the first. This call blocks
                        // and can throw IOException, which the catch at the bottom only prints, so
                        // the user sees no message in that case.
                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(),1);
                        runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        // The Geocoder gives null or an empty list when it finds no place.
                        if (addresses == null || addresses.isEmpty()) {
                            Toast.makeText(Find_location.this, "Location null error", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The label is stored in the text along with the value, for example
                        // "Latitude33.31", and stripped again before posting. The values come from
                        // the returned address, not from the raw fix.
                        Latitude.setText("Latitude" + addresses.get(0).getLatitude());
                        Longitude.setText("Longitude" + addresses.get(0).getLongitude());
                        // The state field takes the administrative area and the city field takes the
                        // locality. They are posted under the keys "state" and "city".
                        state.setText(addresses.get(0).getAdminArea());
                        city.setText(addresses.get(0).getLocality());
                        // A new dialog is made on each attempt, and it is shown only when the
                        // server answers with one of the two handled codes.
                        Custom_Dialog custom_Dialog=new Custom_Dialog(Find_location.this);


                        // When validation fails, the failing fields get their messages and nothing
                        // is posted, though the hidden location fields have already been filled.
                        if (awesomeValidation.validate()) {
                            // These locals shadow the fields but look up the same IDs, so they
                            // read the text just written above, including the geocoded state and
                            // city.
                            EditText fullName=findViewById(R.id.name);
                            final String sname = fullName.getText().toString();

                            EditText phoneNo=findViewById(R.id.phoneNo);
                            final String sphoneNo = phoneNo.getText().toString();

                            EditText propertyNo=findViewById(R.id.property);
                            final String spropertyNo= propertyNo.getText().toString();

                            EditText block=findViewById(R.id.block);
                            final String  sblock= block.getText().toString();

                            EditText district=findViewById(R.id.district);
                            final String sdistrict = district.getText().toString();


                            EditText state=findViewById(R.id.state);
                            final String sstate = state.getText().toString();

                            EditText city=findViewById(R.id.city);
                            final String  scity= city.getText().toString();

                            EditText Latitude=findViewById(R.id.Latitude);
                            String latitudeToSend = Latitude.getText().toString();
                            EditText Longitude=findViewById(R.id.Longitude);
                            String LongitudeToSend = Longitude.getText().toString();

                            // Removes the label added above: "Latitude33.31" becomes "33.31" and
                            // "Longitude44.36" becomes "44.36". Text without the label passes
                            // through unchanged.
                            String LatitudeTo = latitudeToSend.replace("Latitude", "");
                            String LongitudeTo = LongitudeToSend.replace("Longitude", "");

                            Log.e("aaaaaaaaaaaaaa", "aaaaaaaaaaaaaaa " +  LatitudeTo);
                            Log.e("aaaaaaaaaaaaaa", "aaaaaaaaaaaaaaa " +  LongitudeTo );

                            // The font is loaded from assets on each submit and set on every form
                            // field except the phone number.
                            Typeface custom_font = Typeface.createFromAsset(Find_location.this.getAssets(),  "font/ae_AlMothnna.ttf");


                            fullName.setTypeface(custom_font);
                            propertyNo.setTypeface(custom_font);
                            block.setTypeface(custom_font);
                            district.setTypeface(custom_font);
                            state.setTypeface(custom_font);
                            city.setTypeface(custom_font);
                            Latitude.setTypeface(custom_font);
                            Longitude.setTypeface(custom_font);


                            final String transaction_id = UUID.randomUUID().toString();

                            // Nine pairs, keyed by the names the server reads. They are encoded in
                            // the order they are added here.
                            final List<NameValuePair> userData = new ArrayList<NameValuePair>();
                            userData.add(new BasicNameValuePair("name", sname));
                            userData.add(new BasicNameValuePair("phoneNo", sphoneNo));
                            userData.add(new BasicNameValuePair("property", spropertyNo));
                            userData.add(new BasicNameValuePair("block", sblock));
                            userData.add(new BasicNameValuePair("district", sdistrict));
                            userData.add(new BasicNameValuePair("state", sstate));
                            userData.add(new BasicNameValuePair("city", scity));
                            userData.add(new BasicNameValuePair("Latitude", LatitudeTo));
                            userData.add(new BasicNameValuePair("Longitude", LongitudeTo));


                            //Connect and send data from here

                            new Thread(new Runnable() {
                            @Override
                            public void run() {
                            InputStream is = null;
                            String result = null;
                            try {
                                HttpClient httpclient = new DefaultHttpClient();
                                // The endpoint is the base url from config with "find_location"
                                // appended. The body is a UTF-8 URL-encoded form such as
                                // name=...&phoneNo=...&Latitude=33.31.
                                HttpPost httppost = new HttpPost(new config().url + "find_location");


                                httppost.setEntity(new UrlEncodedFormEntity(userData, "UTF-8"));

                                // Blocks until the server answers, which is why this runs on its
                                // own thread and not on the main thread.
                                HttpResponse response = httpclient.execute(httppost);
                                HttpEntity entity = response.getEntity();
                                is = entity.getContent();
                                Log.e("The_Data", "The data that Pass " + userData);
                                Log.e("log_tag", "connection success ");

                            } catch (Exception e) {
                                // After any failure here, is stays null, so the reading step below
                                // fails too and shows its own toast, and response ends up null.
                                Log.e("log_tag", "Error in http connection " + e.toString());
                                runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                Toast.makeText(getApplicationContext(), "Connection fail", Toast.LENGTH_SHORT).show();
                                }
                                });
                            }
                            //convert response to string

                            try {
                                // Reads the whole body as UTF-8, one line at a time, adding a
                                // newline after each line; 8 is the reader's buffer size in
                                // characters.
                                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8);
                                StringBuilder result1 = new StringBuilder();
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    result1.append(line + "\n");
                                }
                                is.close();
                                result = result1.toString();
                                Log.e("log_tag", "result map " + result);
                            } catch (Exception e) {
                                Log.e("log_tag", "Error converting result " + e.toString());
                                runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                Toast.makeText(getApplicationContext(), " Input reading fail", Toast.LENGTH_SHORT).show();
                                }
                                });
                            }
                            // Copied into a final local so the main-thread runnable can capture
                            // it. It is null when the request or the reading failed.
                            final String response = result;
                            runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            //parse json data
                            Log.e("aaaaaaaaaaaaaa", "aaaaaaaaaaaaaaa " + response);
                            try {
                                // Connectivity is checked only here, after the request has already
                                // been tried. The snackbar does not stop the parsing below.
                                if (!internet_connection()) {

                                    Snackbar.make(findViewById(android.R.id.content), "No internet connection.", Snackbar.LENGTH_SHORT)
                                            .setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                                            .setAction(R.string.try_again, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                }
                                            })
                                            .show();

                                }
                                try{

                                    // Expects a JSON object with a "responseCode" string. A
                                    // non-JSON body or a missing key throws JSONException, which
                                    // is only printed, so nothing is shown on screen.
                                    JSONObject json_data = new JSONObject(response);
                                    String myResult=json_data.getString("responseCode");
                                    Log.e("username", "The user that Pass " + myResult);
                                    // Only the codes "1000" and "0" produce a dialog; any other
                                    // code is logged and nothing else happens.
                                    if (myResult.equals("1000")) {
                                        final AlertDialog dialog =   new AlertDialog.Builder(Find_location.this).setMessage("تم التسجيل بنجاح").setPositiveButton("Ok", null).setNegativeButton("Cancel", null).show();
                                        final Button OKButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        OKButton.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                // In the "1000" branch, OK opens a fresh copy of
                                                // this screen before dismissing the dialog; Cancel
                                                // only closes the dialog.
                                                moveIntent();
                                                dialog.dismiss();
                                            }

                                        });


                                        // The loading dialog opens after the alert is shown. A
                                        // Handler on the main looper closes it 5000 ms later,
                                        // whether or not the alert has been answered.
                                        custom_Dialog.startLoadingDialog();

                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {


                                                custom_Dialog.dismissDialog();
                                            }
                                        }, 5000);
                                    }

                                    // For "0", OK only dismisses the dialog, so the filled form
                                    // stays as it is for another try.
                                    if (myResult.equals("0")) {
                                        final AlertDialog dialog =   new AlertDialog.Builder(Find_location.this).setMessage("هذا المستخدم موجود مسبق").setPositiveButton("Ok", null).setNegativeButton("Cancel", null).show();
                                        final Button OKButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        OKButton.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                dialog.dismiss();
                                            }

                                        });


                                        custom_Dialog.startLoadingDialog();

                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                custom_Dialog.dismissDialog();
                                            }
                                        }, 5000);
                                    }


                                }
                                catch(JSONException e)  // if response is differeent
                                {
                                    e.printStackTrace();
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                            }
                            });
                            }
                            }).start();

                        }
                        }
                        });
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    }
                    }).start();
                }
                else{
                    Toast.makeText(Find_location.this, "Location null error", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Opens a new instance of this same activity, whose views start empty. This method does not
     * finish the current instance.
     */
    void moveIntent() {
        Intent intent = new Intent(this, Find_location.class);
        startActivity(intent);
    }

}
