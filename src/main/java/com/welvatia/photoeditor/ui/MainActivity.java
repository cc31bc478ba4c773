/*
 * Startup screen of the app. On a fresh start it shows an animated logo while Volley fetches the
 * latest version string and a JSON config, and, once the config arrives, the main-page background
 * image. Each request raises a flag when it succeeds or fails. After the logo animation, a posted
 * runnable polls those flags until all three are set or about 4 s pass, cancels what is still
 * pending, and then reveals the background and the bottom bar, where a dialog offers an update.
 * When the activity is recreated from saved state it skips the network work and shows the
 * background at once.
 */
package com.welvatia.photoeditor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welvatia.photoeditor.PEApplication;
import com.welvatia.photoeditor.PEConfig;
import com.welvatia.photoeditor.R;
import com.tencent.stat.StatService;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.FileRequest;

public class MainActivity extends AppCompatActivity {
    /**
     * Time of the last back press that showed the exit hint; a second press within 2000 ms of it
     * finishes the activity.
     */
    private long mExitTime=0;
    /**
     * True once the splash sequence has completed; it is saved as "IsLoadedMainActivity" so that a
     * recreated activity does not load or animate the logo again.
     */
    private boolean mIsInit=false;
    private ImageButton mBtnCamera;
    private ImageButton mBtnOpenSystemAlbum;
    private ImageButton mBtnOpenAppAlbum;
    private ImageView mBg;
    private ImageView mLogo;
    private FrameLayout mBottom;
    private PEApplication mApp;
    private RequestQueue mQueue;
    /**
     * Stays empty until the version response arrives, and an empty value suppresses the update
     * dialog.
     */
    private String mLastVersion ="";

    /**
     * Each flag means the request is finished, not that it succeeded, because both its success and
     * error listeners set it.
     */
    private boolean mIsLoadVersion=false;
    private boolean mIsLoadConfig=false;
    private boolean mIsLoadBg=false;
    View.OnClickListener cameraOnClick =new View.OnClickListener(){
        @Override
        public void onClick(View v){
            startActivity(new Intent(MainActivity.this,CameraActivity.class));
        }
    };
    View.OnClickListener openSystemAlbumOnClick =new View.OnClickListener(){
        @Override
        public void onClick(View v){
            startActivity(new Intent(MainActivity.this,SystemAlbumActivity.class));
        }
    };
    View.OnClickListener openAppAlbumOnClick =new View.OnClickListener(){
        @Override
        public void onClick(View v){
            startActivity(new Intent(MainActivity.this,AppAlbumActivity.class));
        }
    };
    @Override
    protected void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );
        StatService.trackCustomEvent(this,"onCreate","");
        mApp = (PEApplication)getApplication();
        mBtnCamera =(ImageButton)findViewById( R.id.btn_camera );
        mBtnCamera.setOnClickListener( cameraOnClick );
        mBtnOpenSystemAlbum =(ImageButton)findViewById( R.id.btn_open_system_album );
        mBtnOpenSystemAlbum.setOnClickListener( openSystemAlbumOnClick );
        mBtnOpenAppAlbum =(ImageButton)findViewById( R.id.btn_open_app_album );
        mBtnOpenAppAlbum.setOnClickListener( openAppAlbumOnClick );
        mBg=(ImageView)findViewById( R.id.img_bg);
        mBottom=(FrameLayout)findViewById( R.id.bottom);
        // The default false keeps a missing key on the full startup path.
        if (savedInstanceState!=null){
            mIsInit=savedInstanceState.getBoolean("IsLoadedMainActivity",false);
            Log.e("MainActivity", "savedInstanceState");
        }
        if (!mIsInit){
            // The queue exists only on the fresh-start path, which is why onDestroy checks it for
            // null.
            mQueue = Volley.newRequestQueue( this );
            loadLastVersion();
            loadConfig();
            mLogo=(ImageView)findViewById( R.id.img_logo);
            mLogo.setVisibility(View.VISIBLE);
            // The background and bottom bar stay hidden until the poll in showLogo ends and calls
            // showBg.
            mBg.setVisibility(View.GONE);
            mBottom.setVisibility(View.GONE);
            showLogo();
        }else{
            // Passing true shows the cached main-page image, or the bundled default when there is
            // none.
            setMainPage( true );
            showBg();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        outState.putBoolean("IsLoadedMainActivity",mIsInit);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // stops the dispatcher threads of the queue this activity started
        if ( mQueue!=null ){
            mQueue.stop();
        }
    }

    /**
     * Fetches PEConfig.VersionUrl as a plain string and stores it unparsed; showBottom compares it
     * with the installed version.
     */
    private void loadLastVersion(){
        StringRequest request=new StringRequest( PEConfig.VersionUrl, new Response.Listener<String>(){
            @Override
            public void onResponse(String response){
                Log.e( "version",response );
                mLastVersion=response;
                mIsLoadVersion=true;
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                Log.e( "loadLastVersion TAG",error.getMessage(), error );
                mIsLoadVersion=true;
            }
        } );
        // The tag lets the poll in showLogo cancel this request by name on timeout.
        mQueue.add(request.setTag("version"));
    }
    /**
     * On success the stale cached files are deleted and the new config is handed to mApp before
     * loadMainPage runs, so the main-page download is based on the new config.
     */
    private void loadConfig(){
        JsonObjectRequest request=new JsonObjectRequest( PEConfig.ConfigUrl, new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response){
                clearData( response );
                mIsLoadConfig=true;
                loadMainPage();
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                Log.e( "loadConfig TAG",error.getMessage(), error );
                // A failed config never calls loadMainPage, so mIsLoadBg stays false and the poll
                // waits the full 4 s before falling back to the default background.
                mIsLoadConfig= true;
            }
        } );
        mQueue.add(request.setTag("config"));
    }

    /**
     * setMainPage(false) shows any cached image first and returns the target file. Null means the
     * config has no main-page entry; the default image is already shown then, so only the flag is
     * set. A non-null file is requested even when it already exists, and the file given back is
     * decoded into the background.
     */
    private void loadMainPage(){
        File file=setMainPage( false );
        if (file==null){
            mIsLoadBg=true;
        } else {
            FileRequest request = new FileRequest(PEConfig.getImageURL(mApp.getConfigMainPage()), new Response.Listener<File>() {
                @Override
                public void onResponse(File file) {
                    Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                    mBg.setImageBitmap(bm);
                    mIsLoadBg = true;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("loadMainPage TAG", error.getMessage(), error);
                    // On a failed download the background falls back to the cached copy if there
                    // is one, else to the bundled default.
                    setMainPage(true);
                    mIsLoadBg = true;
                }
            }, file);
            mQueue.add(request.setTag("mainpage"));
        }
    }

    /**
     * Flattens both configs into name → {version, suffix} maps and deletes the cached files of
     * every old name that is gone from the new config or has a different version. For example,
     * with old {"a.png": v1} and new {"a.png": v2}, the thumbnail and image files of a.png are
     * deleted; if both are v1, nothing is deleted. Names that exist only in the new config delete
     * nothing. The new config is stored in mApp at the end.
     */
    private void clearData(JSONObject newConfig){
        JSONObject oldConfig=mApp.getmConfig();
        String oldConfigVersion=oldConfig.optString("version");
        String newConfigVersion=newConfig.optString("version");
        if ( oldConfigVersion != null && newConfigVersion != null && oldConfigVersion.equals(newConfigVersion))
        {
            //版本号一致，图片没有修改
        }
        JSONObject oldJSON=new JSONObject();
        JSONObject newJSON=new JSONObject();
        parseConfig( oldConfig, oldJSON );
        parseConfig( newConfig, newJSON );
        Iterator<String> it=oldJSON.keys();
        while (it.hasNext()){
            String name = it.next();
            JSONObject oldObj = oldJSON.optJSONObject(name);
            String oldVersion = oldObj.optString("version");

            JSONObject newObj = newJSON.optJSONObject(name);
            if ( newObj != null){
                String newVersion = newObj.optString("version");
                if ( newVersion.equals(oldVersion)){
                    continue;
                }
            }
            // File names are rebuilt from the name and the old suffix, which match the files that
            // were cached under the old config.
            String suffix=oldObj.optString("suffix");
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("name", name);
            fields.put("suffix", suffix);
            JSONObject item = new JSONObject(fields);

            // The main-page entry maps to a single file, while the other entries have both a
            // thumbnail and a full image.
            if ( name.equals("mainpage.jpg") ){
                clearFile(PEConfig.getFileName( item) );
                continue;
            }
            clearFile( PEConfig.getThumbFileName( item ) );
            clearFile( PEConfig.getImageFileName( item ) );
        }
        mApp.setmConfig( newConfig );
    }
    /**
     * Collects entries from three places: the "mainpage" object; "comps", whose packages hold
     * groups under "data", where a group without its own "data" array counts as one entry and
     * otherwise each item inside it does; and "bgs", whose types hold backgrounds under "data".
     * Entries are keyed by "name", so a later duplicate name replaces an earlier one. A
     * JSONException stops the walk and leaves whatever was already collected in output.
     */
    private void parseConfig(JSONObject config, JSONObject output){
        try{
            JSONObject mainPage=config.optJSONObject( "mainpage" );
            if (mainPage!=null){
                JSONObject obj=new JSONObject();
                obj.put("version",mainPage.optString("version"));
                obj.put("suffix",mainPage.optString("suffix"));
                output.put(mainPage.optString("name"),obj);
            }

            JSONArray pkgs= config.optJSONArray( "comps" );
            if (pkgs!=null){
                for ( int i=0;i<pkgs.length();i++ ){
                    JSONObject pkg=pkgs.optJSONObject( i );
                    JSONArray grps=pkg.optJSONArray("data");
                    if (grps!=null){
                        for ( int j=0;j<grps.length();j++ ){
                            JSONObject grp= grps.optJSONObject( j );
                            JSONArray comps= grp.optJSONArray( "data" );
                            if (comps==null){
                                JSONObject obj=new JSONObject();
                                obj.put("version",grp.optString("version"));
                                obj.put("suffix",grp.optString("suffix"));
                                output.put(grp.optString("name"),obj);
                            } else {
                                for ( int k=0;k<comps.length();k++ ){
                                    JSONObject comp =comps.optJSONObject( k );
                                    JSONObject obj=new JSONObject();
                                    obj.put("version",comp.optString("version"));
                                    obj.put("suffix",comp.optString("suffix"));
                                    output.put(comp.optString("name"),obj);
                                }
                            }
                        }
                    }
                }
            }
            JSONArray types=config.optJSONArray("bgs");
            if (types!=null){
                for ( int i=0;i<types.length();i++ ){
                    JSONObject type= types.optJSONObject( i );
                    JSONArray bgs=type.optJSONArray("data");
                    if (bgs!=null){
                        for ( int j=0;j<bgs.length();j++ ){
                            JSONObject bg= bgs.optJSONObject( j );
                            JSONObject obj=new JSONObject();
                            obj.put("version",bg.optString("version"));
                            obj.put("suffix",bg.optString("suffix"));
                            output.put(bg.optString("name"),obj);
                        }
                    }
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * Paths resolve inside the app's private files directory, and a missing file is ignored.
     */
    private void clearFile(String filename){
        File file=getFileStreamPath(filename);
        if (file.exists()){
            file.delete();
        }
    }

    /**
     * Returns null only when the config has no main-page entry; otherwise it returns the expected
     * cache file, whether or not it exists. With isAnyway false and no cached file, the current
     * image is left unchanged, which is how loadMainPage avoids overwriting the picture while the
     * download is pending.
     */
    private File setMainPage(boolean isAnyway){
        File file=null;
        JSONObject mainpageJSON=mApp.getConfigMainPage();
        if (mainpageJSON==null){
            mBg.setImageResource( R.drawable.main_bg );
        } else {
            String name=PEConfig.getFileName( mainpageJSON );
            file=getFileStreamPath( name );
            if ( file.exists()&&file.isFile() ){
                Bitmap bm= BitmapFactory.decodeFile( file.getAbsolutePath() );
                mBg.setImageBitmap( bm );
            } else if ( isAnyway ){
                mBg.setImageResource( R.drawable.main_bg );
            }
        }
        return file;
    }
    private void showLogo(){
        final Animation anim =AnimationUtils.loadAnimation( MainActivity.this,R.anim.logo_show );
        mLogo.startAnimation( anim );
        anim.setAnimationListener( new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation){
            }
            @Override
            public void onAnimationEnd(Animation animation){
                // The timeout counts from the end of the logo animation, not from the start of the
                // requests.
                final long beginTime=SystemClock.uptimeMillis();
                // poll every 500 ms until all loads finish or 4 s have passed; each poll is posted,
                // so the answers reach the UI thread in between
                mLogo.postDelayed( new Runnable(){
                    @Override
                    public void run(){
                        long currentTime=SystemClock.uptimeMillis();
                        // Polls run about every 500 ms, so the 4000 ms limit is first exceeded on
                        // the poll at about 4500 ms. If, for example, only the background is still
                        // pending by then, its request is cancelled and the fallback image is
                        // shown.
                        if ( (mIsLoadVersion&&mIsLoadConfig&&mIsLoadBg)||currentTime-beginTime>4000 ){
                            if ( !mIsLoadVersion ){
                                Log.e( "Trace","load version fail" );
                                mQueue.cancelAll( "version" );
                            }
                            if ( !mIsLoadConfig ){
                                Log.e( "Trace","load config fail" );
                                mQueue.cancelAll( "config" );
                            }
                            if ( !mIsLoadBg ){
                                Log.e( "Trace","load bg fail" );
                                mQueue.cancelAll( "mainpage" );
                                setMainPage( true );
                            }
                            // Set before the views change so that a later state save records a
                            // finished splash.
                            mIsInit=true;
                            hideLogo();
                            showBg();
                        } else {
                            mLogo.postDelayed( this, 500 );
                        }
                    }
                }, 500 );
            }
            @Override
            public void onAnimationRepeat(Animation animation){
            }
        } );
    }
    /**
     * The view is set to GONE right after the hide animation starts.
     */
    private void hideLogo(){
        final Animation logoHide=AnimationUtils.loadAnimation( MainActivity.this,R.anim.logo_hide );
        mLogo.startAnimation( logoHide );
        mLogo.setVisibility( View.GONE);
    }
    /**
     * Chained: the end of this fade-in triggers showBottom, and the end of showBottom's animation
     * runs the update check.
     */
    private void showBg(){
        mBg.setVisibility(View.VISIBLE);
        final Animation bgShow =AnimationUtils.loadAnimation( MainActivity.this,R.anim.hello_bg_show );
        mBg.startAnimation( bgShow );
        bgShow.setAnimationListener( new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation){
            }
            @Override
            public void onAnimationEnd(Animation animation){
                showBottom();
            }
            @Override
            public void onAnimationRepeat(Animation animation){
            }
        } );
    }
    private void showBottom(){
        mBottom.setVisibility(View.VISIBLE);
        final Animation bottomShow = AnimationUtils.loadAnimation( MainActivity.this, R.anim.main_bottom_show );
        mBottom.startAnimation( bottomShow );
        bottomShow.setAnimationListener( new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation){
            }
            @Override
            public void onAnimationEnd(Animation animation){
                Log.e( "aa",mApp.getmVersion() + " "+mLastVersion );
                // The strings are compared exactly, so any difference from the installed version,
                // not only a newer one, opens the dialog; the positive button hands off to
                // mApp.downloadApp.
                if ( !mLastVersion.equals("")&&
                        !mApp.getmVersion().equals(mLastVersion)){
                    new AlertDialog.Builder( MainActivity.this ).setMessage( "发现新版本:" + mLastVersion ).setTitle( "版本更新" ).setPositiveButton( "更新", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog,int which){
                            mApp.downloadApp();
                        }
                    } ).setNegativeButton( "不更新", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog,int which){
                            dialog.dismiss();
                        }
                    } ).create().show();

                }
            }
            @Override
            public void onAnimationRepeat(Animation animation){
            }
        } );

    }
    /**
     * Double-press to exit: a first press at t shows the hint, a press at t+1500 finishes, and a
     * press at t+2500 shows the hint again and restarts the timer. Auto-repeats from a held key
     * (repeat count above 0) go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        boolean returnValue;
        if ( keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0 ){
            if ( System.currentTimeMillis()-mExitTime>2000 ){
                String applicationName=this.getResources().getString( R.string.app_name ); //获取到app名称
                // The exit_hint resource is a format string that receives the app name.
                String msg=String.format( this.getResources().getString( R.string.exit_hint ),applicationName );
                Toast.makeText( this,msg,Toast.LENGTH_SHORT ).show();
                mExitTime=System.currentTimeMillis();
            } else {
                finish();
            }
            returnValue=true;
        } else {
            returnValue=super.onKeyDown( keyCode,event );
        }
        return returnValue;
    }
}
