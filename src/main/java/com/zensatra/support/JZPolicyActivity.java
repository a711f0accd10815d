/*
 * Gates app start behind a policy consent screen, then hands off to a game activity named in this
 * activity's manifest meta-data. onCreate keeps any launch Uri in a static field, which
 * getDeepLinkData later turns into JSON. When the activity is not the task root it forwards at
 * once. Otherwise it reads a consent flag from shared preferences and either forwards or shows the
 * policy layout. Confirming stores the flag and reaches gotoGameActivity through
 * requestPermissions, while rejecting offers an exit dialog. The policy text is built from asset
 * HTML files chosen by package name, each with a fallback.
 */
package com.zensatra.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class JZPolicyActivity extends Activity {
    /**
     * Matched in onRequestPermissionsResult to decide whether to forward to the game activity.
     */
    private final static int REQUEST_CODE = 10000;
    private final static String SKIP_REQUEST_PERMISSION_KEY = "SKIP_REQUEST_PERMISSION_KEY";
    /**
     * Key of the consent flag inside the POLICY_CONFIG preferences file; once it is true, later
     * launches skip the policy screen.
     */
    private final static String ALLOW_KEY = "ALLOW_KEY";
    private final static String POLICY_CONFIG = "JZ_POLICY_CONFIG";
    /**
     * Non-null once the game activity has been started, so a second gotoGameActivity call in this
     * instance starts nothing new.
     */
    private Intent intent;
    /**
     * Consumed once by onResume, which clears it before calling requestPermissions.
     */
    private boolean isGoSetting = false;
    private ArrayList<String> permissionList;
    /**
     * Static so getDeepLinkData can read it after this activity has finished. It is only
     * overwritten by a launch that carries data, so a later launch without data keeps the previous
     * Uri.
     */
    private static Uri uriData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(getIntent().getData() != null){
            uriData = getIntent().getData();
            Log.d("JZPolicyActivity","jhx====not deeplink"+uriData.toString());
        }
        super.onCreate(savedInstanceState);
        // A launch that is not the task root skips layout and policy work; gotoGameActivity sees
        // the same check and only finishes.
        if(!isTaskRoot()){
            gotoGameActivity();
        }else{
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Display cutout mode exists only from API 28, so older devices keep the default
            // window layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                //允许窗口扩展到刘海屏的非功能区
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(params);

                //让内容布局延伸到系统栏区域
                View decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
            initPermissionsList();
            showPolicyIfNeed();
        }
    }
    /**
     * Returns an empty string when no Uri was captured or JSON building fails, otherwise an object
     * with host, scheme, port and full url. A Uri without an explicit port gives port -1, as
     * Uri.getPort reports.
     */
    public static String getDeepLinkData(){
        if(uriData == null){
            Log.d("JZPolicyActivity","jhx====not deeplink");
            return "";
        }
        try{
            JSONObject data = new JSONObject();
            data.put("host",uriData.getHost());
            data.put("scheme",uriData.getScheme());
            data.put("port",uriData.getPort());
            data.put("url",uriData.toString());
            Log.d("JZPolicyActivity","jhx=====deeplink"+data.toString());
            return data.toString();
        }catch (JSONException e){
            return "";
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(isGoSetting){
            // Cleared before the call so later resumes do not repeat it.
            isGoSetting = false;
            requestPermissions();
        }
    }

    /**
     * Starts from the resource array and drops each entry the manifest does not request. For
     * example, array {A, B} with manifest requests {A} leaves {A}. A duplicate entry is removed
     * once per copy. If requestedPermissions is null, or an exception occurs, the list keeps
     * whatever it holds at that point.
     */
    private void initPermissionsList()
    {
        String[] permissions = getResources().getStringArray(R.array.jz_permission_list);
        permissionList = new ArrayList<String>(Arrays.asList(permissions));

        try{
            String packageName = getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] permissionStrings = packageInfo.requestedPermissions;
            if(packageInfo.requestedPermissions != null) {
                for (String p : permissions) {
                    boolean contain = false;
                    for (String requestP : permissionStrings) {
                        if (requestP.equals(p)) {
                            contain = true;
                            break;
                        }
                    }
                    if(!contain){
                        permissionList.remove(p);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showPolicyIfNeed(){
        // Consent is read from the application-wide preferences file, the same one the confirm
        // button writes.
        SharedPreferences config = getApplicationContext().getSharedPreferences(POLICY_CONFIG, Context.MODE_PRIVATE);
        boolean allowKey = config.getBoolean(ALLOW_KEY, false);
        if (allowKey) {
            gotoGameActivity();
        } else {
            setContentView(R.layout.jz_policy_activity);
            findViewById(R.id.jz_policy_reject_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(JZPolicyActivity.this);
                    builder.setTitle(R.string.jz_policy_leave_title);
                    builder.setMessage(R.string.jz_policy_leave_text);
                    // Exit finishes this activity without starting the game, and the negative
                    // button only dismisses the dialog.
                    builder.setPositiveButton(R.string.jz_policy_leave_exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }

                    });
                    builder.setNegativeButton(R.string.jz_policy_leave_back, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    builder.show();
                }
            });
            findViewById(R.id.jz_policy_confirm_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences m = getApplicationContext().getSharedPreferences(POLICY_CONFIG, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = m.edit();
                    editor.putBoolean(ALLOW_KEY, true);
                    // commit writes synchronously, so the flag is stored before the hand-off
                    // begins.
                    editor.commit();
                    requestPermissions();
                }
            });
            TextView contentTextView = findViewById(R.id.jz_policy_content_tv);
            contentTextView.setMovementMethod(LinkMovementMethod.getInstance());// 使超链接可用
            contentTextView.setClickable(false);

            // The two-argument fromHtml needs API 24; older versions fall back to the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentTextView.setText(Html.fromHtml(getPolicyHtml(),Html.FROM_HTML_MODE_COMPACT));
            } else {
                contentTextView.setText(Html.fromHtml(getPolicyHtml()));
            }
        }
    }
    private void gotoGameActivity(){
        // Work out whether this is the task root before anything else. Only the root instance
        // starts the game; a non-root instance just finishes.
        boolean isNeedFinish = isTaskRoot();
        if(!isNeedFinish){
            finish();
            return;
        }
        try {
            PackageManager packageManager = getPackageManager();
            // The target class comes from the JZ_GAME_ACTIVITY meta-data entry. A missing entry
            // makes Class.forName("") throw, and this is caught and logged. The activity still
            // finishes afterwards, leaving nothing on screen.
            Bundle bundle = packageManager.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            String gameActivityName = bundle.getString("JZ_GAME_ACTIVITY");
            Class gameActivity = Class.forName(gameActivityName == null ? "" : gameActivityName);
            if (intent == null) {
                intent = new Intent(this, gameActivity);
                // Copies only the launch intent's extras, not its data Uri; that Uri stays
                // reachable through getDeepLinkData.
                intent.putExtras(getIntent());
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.d("JZPolicy", e.getMessage());
        }
        if(isNeedFinish){
            finish();
        }
    }

    /**
     * Forwards straight to gotoGameActivity; no runtime permission request is made here.
     */
    private void requestPermissions()
    {
        gotoGameActivity();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for REQUEST_CODE forwards to the game, whatever the grant results are.
        switch (requestCode) {
            case REQUEST_CODE:
                gotoGameActivity();
            break;
        }
    }



    /**
     * Builds one HTML page from up to three asset fragments: policy, permission and a
     * package-specific extension.
     */
    private String getPolicyHtml(){
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<html>\n<head>\n<title></title>\n<meta charset='UTF-8'>\n<meta name='viewport' content='width=device-width initial-scale=1'>\n</head>\n<body>\n");
        // Dots become underscores so one split handles both separators. For package
        // com.example.game, the prefix is com_example, so com_example_policy.html is tried before
        // policy.html. Later, com_example_game.html is tried before default.html.
        String packageName = getPackageName().replace('.','_');
        String[] packageNames =  packageName.split("_");
        StringBuilder companyName = new StringBuilder();
        for(int i = 0; i < 2; i++){
            if(i == 0){
                companyName.append(packageNames[i]);
            }else{
                companyName.append("_");
                companyName.append(packageNames[i]);
            }
        }

        String policyHtmlUrl = companyName + "_policy.html";
        try{
            // Opening the stream only checks that the asset exists; it is closed at once, and
            // readFile opens it again.
            InputStream is = getAssets().open(policyHtmlUrl);
            is.close();
        }catch (Exception e) {
            policyHtmlUrl = "policy.html";
        }

        htmlBuilder.append(readFile(policyHtmlUrl,"not found policy file<br/>"));

        String permissionHtmlUrl = companyName + "_permission.html";
        try{
            InputStream is = getAssets().open(permissionHtmlUrl);
            is.close();
        }catch (Exception e) {
            permissionHtmlUrl = "permission.html";
        }

        htmlBuilder.append(readFile(permissionHtmlUrl,"not found permission file<br/>"));
        //自定义
        String permissionExtendUrl = packageName + ".html";
        // A null default tells a missing package-specific file apart from one that exists, so that
        // default.html is used only when the file is absent.
        String pageString = readFile(permissionExtendUrl,null);
        if(pageString == null){
            pageString = readFile("default.html",
                    "not found channel permission file!");
        }

        htmlBuilder.append(pageString);
        htmlBuilder.append("</body>\n</html>\n");
        return htmlBuilder.toString();
    }

    /**
     * Returns defaultValue when the asset cannot be opened. Otherwise it reads available() bytes
     * in a single read and decodes them with the platform default charset.
     */
    private String readFile(String url,String defaultValue){
        String resultString = defaultValue;
        InputStream is = null;
        byte[] buffer = null;
        try {
            is = getAssets().open(url);
        } catch (IOException e) {
            return resultString;
        }
        try {
            int length = is.available();
             buffer = new byte[length];
            int result = is.read(buffer);
            // A -1 read leaves buffer null, so defaultValue is returned. A zero-length asset reads
            // 0 bytes and yields an empty string instead.
            if (result == -1) {
                Log.w("JZPolicy", "read error：" + url);
                buffer = null;
            }
        } catch (IOException e) {
            Log.w("JZPolicy", e.getMessage());
        }

        // The stream is closed whether or not the read succeeded.
        try {
            is.close();
        } catch (IOException e) {
            Log.e("JZPolicy", e.getMessage());
        }
        if (buffer != null) {
            resultString = new String(buffer);
        }
        return resultString;
    }
}
