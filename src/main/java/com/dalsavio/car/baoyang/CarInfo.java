/*
 * Shows and edits the signed-in user's vehicle profile: the chosen car type (three stored parts
 * joined into one label) and the km value. On creation it configures the shared ImageLoader and
 * re-runs a login with the stored username and password. That login refreshes the user fields in
 * Global, the user_info preferences and the km field from the server. onResume redraws the car
 * type and km from the cartypeinfo preferences, and submitting sends km to the server and also
 * saves it locally. Both screens and the server calls share the user_info and cartypeinfo
 * preference files as their store.
 */
package com.dalsavio.car.baoyang;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.activity.Login;
import com.dalsavio.car.cartypelist.SearchCarActivity;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarInfo extends BaseActivity {

    /**
     * Shows the joined car type and opens the car search screen when clicked; its text is reset on
     * every resume.
     */
    private Button btnCarType;
    /**
     * Holds the km value; it is filled from preferences in onResume and overwritten by the server
     * value once the login response arrives.
     */
    private EditText jifen;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.car_info);

        btnCarType = (Button) findViewById(R.id.edit_cartype);
        jifen = (EditText) findViewById(R.id.my_jifen);

        // Background-priority image loading with MD5-named disk files capped at 60 files, taking
        // the newest queued request first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheFileCount(60)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        // Initialises the ImageLoader singleton that the imageLoader field points to, so it must
        // run before any image is displayed.
        ImageLoader.getInstance().init(config);

        // Runs after setContentView, so the jifen view already exists when the login callback
        // writes to it.
        init();
    }

    @Override
    protected void onResume() {

        // Reading here rather than in onCreate means values written to cartypeinfo while another
        // screen was on top show up on return.
        SharedPreferences cartypeinfoSharedPreferences = getSharedPreferences(
                "cartypeinfo", Context.MODE_PRIVATE);

        // Missing parts default to empty strings, so with only cartype1 = "A" and cartype2 = "B"
        // stored the label reads "AB".
        String val = cartypeinfoSharedPreferences.getString("cartype1", "")
                .toString()
                + cartypeinfoSharedPreferences.getString("cartype2", "")
                .toString()
                + cartypeinfoSharedPreferences.getString("cartype3", "")
                .toString();

        btnCarType.setText(val);
        // Defaults to "0" when km was never saved.
        jifen.setText(cartypeinfoSharedPreferences.getString("km",""+0).toString());

        super.onResume();
    }

    private void init() {
        // Every path of the login callback below cancels this dialog.
        pdialog.show();

        String url = Global.Host + "/carserver/login.php";

        RequestParams params = new RequestParams();

        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "user_info", Context.MODE_PRIVATE);

        // Credentials default to "0" when none are stored, and that placeholder is still posted to
        // the server.
        String username = sharedPreferences.getString("username", "0");
        String password = sharedPreferences.getString("password", "0");

        params.put("username", username);
        params.put("password", password);


        // The handler runs after init returns, so onResume has usually filled the views already
        // and this response then replaces km.
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {

                try {
                    JSONObject jsObj = new JSONObject(new String(responseBody));

                    // Only result 1 counts as success; the user fields are read from the first
                    // element of "list".
                    if (jsObj.getInt("result") == 1) {

                        JSONArray jsArr = jsObj.getJSONArray("list");

                        Global.USERID = jsArr.getJSONObject(0).getString(
                                "u_id");
                        Global.HEADIMG = jsArr.getJSONObject(0).getString(
                                "userhead");
                        Global.NICKNAME = jsArr.getJSONObject(0).getString(
                                "nickname");

                        SharedPreferences sharedPreferences = CarInfo.this
                                .getSharedPreferences("user_info", Context.MODE_PRIVATE);

                        // Each field uses its own edit and commit, so every value is written
                        // synchronously, one after another, on the callback thread.
                        sharedPreferences.edit()
                                .putInt("is_login", 1).commit();
                        sharedPreferences.edit()
                                .putString("userid", Global.USERID).commit();
                        sharedPreferences.edit()
                                .putString("username", username)
                                .commit();
                        sharedPreferences.edit()
                                .putString("password", password)
                                .commit();

                        sharedPreferences.edit()
                                .putString("userhead", Global.HEADIMG).commit();

                        sharedPreferences.edit()
                                .putString("nickname", Global.NICKNAME)
                                .commit();

                        // Keeps the local km in step with the server so the next onResume shows
                        // the same value that is set just below.
                        SharedPreferences sharedPreferencesCartype = getSharedPreferences(
                                "cartypeinfo", Context.MODE_PRIVATE);
                        sharedPreferencesCartype.edit().putString("km",jsArr.getJSONObject(0).getString("km")).commit();
                        jifen.setText(jsArr.getJSONObject(0).getString("km"));

                        pdialog.cancel();
                    } else {
                        // A refused login only shows a toast; Global and preferences keep their
                        // old values.
                        ToastUtil.show(CarInfo.this, "error！");
                        pdialog.cancel();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    pdialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                // On a network failure the fields keep the values onResume drew from preferences.
                ToastUtil.show(CarInfo.this, "网络异常");
                pdialog.cancel();

            }

        });

    }

    /**
     * Handles the back row, the car type button and submit; other ids are ignored.
     */
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.ll_back:
                this.finish();
                break;
            case R.id.edit_cartype:

                // Nothing is passed back; the new car type shows through onResume once this
                // activity comes to the front again.
                Intent i = new Intent(this, SearchCarActivity.class);
                this.startActivity(i);

                break;

            case R.id.submit:


                // userupdate runs asynchronously, so the local km below is saved at once, whatever
                // the server answers.
                userupdate();

                SharedPreferences sharedPreferencesCartype = getSharedPreferences(
                        "cartypeinfo", Context.MODE_PRIVATE);
                sharedPreferencesCartype.edit().putString("km",jifen.getText().toString()).commit();

                break;

            default:

                break;

        }

    }

    /**
     * Sends the stored credentials with the current km to the update endpoint and reports the
     * outcome in a toast.
     */
    private void userupdate() {
        pdialog.show();

        String url = Global.Host + "/carserver/userupdate.php";

        RequestParams params = new RequestParams();

        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "user_info", Context.MODE_PRIVATE);

        String username = sharedPreferences.getString("username", "0");
        String password = sharedPreferences.getString("password", "0");

        params.put("username", username);
        params.put("password", password);
        // Reads the text at call time, so it is the same value that onClick then saves locally.
        params.put("km", jifen.getText());


        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {

                try {
                    JSONObject jsObj = new JSONObject(new String(responseBody));

                    // Result 1 means the update was accepted; any other value, or a body that is
                    // not JSON, gives the error toast.
                    if (jsObj.getInt("result") == 1) {

                        ToastUtil.show(CarInfo.this, "更新成功");

                    } else {
                        ToastUtil.show(CarInfo.this, "error！");
                        pdialog.hide();
                    }
                    // Reached on both branches, so the dialog is hidden even after the success
                    // toast.
                    pdialog.hide();
                } catch (JSONException e) {

                    e.printStackTrace();
                    ToastUtil.show(CarInfo.this, "error！");
                    pdialog.hide();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                ToastUtil.show(CarInfo.this, "网络异常");
                pdialog.hide();

            }

        });
    }


    /**
     * Asks for confirmation, then logs out by resetting Global and both preference files before
     * opening Login.
     */
    @SuppressWarnings("unused")
    private void exit() {

        Dialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("确定退出？")
                .setMessage("您确定退出吗？")
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // "0" is the value the rest of this code uses as the not-logged-in
                                // default, matching the getString defaults in init.
                                Global.ISLOGIN = 0;
                                Global.USERNAME = "0";
                                Global.PASSWORD = "0";
                                Global.USERID = "0";
                                Global.HEADIMG = "0";

                                SharedPreferences sharedPreferences = CarInfo.this
                                        .getSharedPreferences("user_info", Context.MODE_PRIVATE);

                                sharedPreferences.edit()
                                        .putInt("is_login", Global.ISLOGIN)
                                        .commit();
                                sharedPreferences.edit()
                                        .putString("userid", Global.USERID)
                                        .commit();
                                sharedPreferences.edit()
                                        .putString("username", Global.USERNAME)
                                        .commit();
                                sharedPreferences.edit()
                                        .putString("password", Global.PASSWORD)
                                        .commit();

                                sharedPreferences.edit()
                                        .putString("userhead", Global.HEADIMG)
                                        .commit();

                                // Clears the car type parts and sets km to "0", so onResume on the
                                // next profile screen shows an empty label and 0.
                                SharedPreferences sharedPreferencesCartype = getSharedPreferences(
                                        "cartypeinfo", Context.MODE_PRIVATE);

                                sharedPreferencesCartype.edit()
                                        .putString("cartype1", "").commit();
                                sharedPreferencesCartype.edit()
                                        .putString("cartype2", "").commit();
                                sharedPreferencesCartype.edit()
                                        .putString("cartype3", "").commit();
                                sharedPreferencesCartype.edit().putString("km",""+0).commit();

                                // finish follows the start of Login, so back from Login does not
                                // return to this profile.
                                Intent i = new Intent(CarInfo.this, Login.class);
                                CarInfo.this.startActivity(i);

                                CarInfo.this.finish();

                            }
                        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    // Cancel does nothing beyond the dialog closing itself.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();

        alertDialog.show();

    }

}
