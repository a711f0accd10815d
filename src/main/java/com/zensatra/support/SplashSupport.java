/*
 * Plays a logo video over the UnityPlayer view and removes it once both the video side and Unity
 * have signalled the end. Create stores a single instance in mInstance. Init layers a white
 * LinearLayout and a TextureView on the player and picks the video file: an updated copy in the
 * external files directory, then the internal files directory, then the bundled asset. MediaPlayer
 * is prepared when the surface appears. Completion or an 8-second timer marks the video end, and
 * CSharpEnd marks the Unity end. Whichever comes second triggers ClearLogo, which releases the
 * player, fades out the views, cancels the timer and messages Unity.
 */
package com.zensatra.support;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SplashSupport {
    /**
     * Replaces mInstance without clearing any earlier instance.
     */
    public static void Create(Activity activity, UnityPlayer player, String name){
        mInstance = new SplashSupport();
        mInstance.Init(activity,player, name);
    }

    public static SplashSupport mInstance;
    private static final String VIDEO_ASSETS_PATH = "NativeAssets/";
    /**
     * Appended to a files directory root, so logo.mp4 is looked up as
     * <filesDir>/Updates/NativeAssets/logo.mp4.
     */
    private static final String VIDEO_UPDATE_PATH = "/Updates/NativeAssets/";

    private UnityPlayer unityPlayer;
    private MediaPlayer mediaPlayer;

    private LinearLayout bgView;
    private TextureView textureView;
    private Surface videoSurface;

    //视频播放结束回调
    private static final String CLOSE_CALLBACK_GO_NAME = "Main";
    /**
     * GameObject and method that UnitySendMessage targets once the splash is cleared.
     */
    private static final String CLOSE_CALLBACK_FUN_NAME = "OnLogoEnd";

    //视频播放超时时间（毫秒）
    private static final int PLAY_TIME_OUT = 8000;
    //关闭时延
    private static final int CLOSE_HIDE_TIME = 300;

    /**
     * Timeout timer that ends the video phase if playback never completes; ClearLogo cancels it.
     */
    private Timer timer;
    private String logoName = "logo.mp4";
    /**
     * Ensures prepare runs only once, even if the surface is destroyed and later becomes available
     * again.
     */
    private boolean isPrepared = false;
    /**
     * Ensures start and sizing run only once, however often the prepared callback fires.
     */
    private boolean isPreparedCallBack = false;
    public void Init(final Activity activity, UnityPlayer player,final String logoName){
        // An empty name or "0" keeps the default logo.mp4.
        if(!logoName.isEmpty() && !logoName.equals("0")){
            this.logoName = logoName;
        }
        unityPlayer = player;
        mediaPlayer = new MediaPlayer();
        //添加白色底层
        bgView = new LinearLayout(activity);
        bgView.setGravity(Gravity.CENTER_VERTICAL);
        bgView.setBackgroundColor(Color.WHITE);
        // The white layer sits on top of the Unity view and covers it until ClearLogo fades it
        // out.
        unityPlayer.addView(bgView);

        //添加播放器
        textureView = new TextureView(activity.getApplicationContext());
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // After ClearLogo the player is null, so a late surface callback does nothing.
                if(mediaPlayer == null){
                    return;
                }
                // A new Surface is attached every time a texture appears, but prepare is only
                // called the first time.
                videoSurface = new Surface(surface);
                mediaPlayer.setSurface(videoSurface);
                if(isPrepared){
                    return;
                }
                isPrepared = true;
                try {
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the texture; the Surface made on it
                // is released here.
                if(mediaPlayer != null){
                    mediaPlayer.setSurface(null);
                }
                if(videoSurface != null){
                    videoSurface.release();
                    videoSurface = null;
                }
                return true;
            }
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        bgView.addView(textureView);
        textureView.requestFocus();

        try {
            // Any IOException from the inner block, including the one thrown when no updated file
            // exists, falls back to the bundled asset. If that fails too, the outer catch leaves
            // the player without a source, and the timer still ends the splash.
            try {
                String videoFilePath = null;
                File externalFilesDir = activity.getExternalFilesDir("");
                if(externalFilesDir != null){
                    videoFilePath = externalFilesDir.getAbsolutePath() + VIDEO_UPDATE_PATH + this.logoName;
                }

                if(videoFilePath != null && new File(videoFilePath).exists()){
                    mediaPlayer.setDataSource(videoFilePath);
                }else{
                    videoFilePath = activity.getFilesDir().getAbsolutePath() + VIDEO_UPDATE_PATH + this.logoName;
                    if(new File(videoFilePath).exists()){
                        mediaPlayer.setDataSource(videoFilePath);
                    }else{
                        throw new IOException("No Updated Logo File!");
                    }
                }
            } catch (IOException e) {
                //没有更新的视频时使用包内视频
                AssetFileDescriptor afd = activity.getAssets().openFd(VIDEO_ASSETS_PATH + this.logoName);
                // The offset and length select the asset's range inside its file. The descriptor
                // may be closed once setDataSource returns.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                afd.close();
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    if(isPreparedCallBack){
                        return;
                    }
                    isPreparedCallBack = true;
                    player.start();
                    player.setLooping(false);

                    int textureWidth = unityPlayer.getWidth();
                    int textureHeight = unityPlayer.getHeight();
                    // A width of 0 means the player has not been laid out yet, so the real display
                    // size is used instead.
                    if(textureWidth ==0){
                        DisplayMetrics metrics = new DisplayMetrics();
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                        }else{
                            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        }
                        textureWidth = metrics.widthPixels;
                        textureHeight = metrics.heightPixels;
                    }
                    //视频在上下居中显示
                    int videoWidth = Math.min(textureWidth,textureHeight *9/16);
                    int videoHeight = player.getVideoHeight();
                    int videoOriginWidth = player.getVideoWidth();

                    // When the video reports no size, a 1080x2400 aspect ratio is assumed.
                    if(videoHeight == 0 || videoOriginWidth == 0){
                        videoHeight = 2400;
                        videoOriginWidth = 1080;
                    }
                    // Scales height to the chosen width. For a 1920x1080 landscape view, the width
                    // is min(1920, 1080*9/16=607) = 607. A 1080x2400 video then gets 607*2400/1080
                    // = 1348 px height and side margins of (1920-607)/2 = 656.
                    videoHeight = videoWidth*videoHeight/videoOriginWidth;

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(videoWidth,videoHeight);
                    if(videoWidth < textureWidth){
                        //大于视频宽高比，设置左右边距
                        layoutParams.leftMargin = layoutParams.rightMargin = (textureWidth-videoWidth)/2;
                    }
                    textureView.setLayoutParams(layoutParams);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    VideoTimeEnd(false);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                    Log.e("JZXYAndroid:", "=================================================CustomSplash onError:"+arg1+","+arg2);
                    // Returning false makes MediaPlayer call the completion listener, so an error
                    // still ends the video phase.
                    return false;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // TimerTask runs on the timer's own thread, so the end call is posted to the UI thread,
        // where the views are changed.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoTimeEnd(true);
                    }
                });
            }
        },PLAY_TIME_OUT);
    }

    /**
     * These two flags form a handshake: ClearLogo runs only after both CSharpEnd and VideoTimeEnd
     * have been reached, in either order.
     */
    boolean isEndCallByCSharp = false;
    boolean isVideoPlayEnd = false;
    /**
     * Called from the Unity side; repeat calls are ignored.
     */
    public void CSharpEnd(){
        if(isEndCallByCSharp){
            return;
        }
        isEndCallByCSharp = true;
        if(isVideoPlayEnd){
            ClearLogo();
        }
    }
    /**
     * Both completion and timeout can reach this; only the first one counts.
     */
    private void VideoTimeEnd(boolean isCallByTimeOut){
        if(isVideoPlayEnd){
            return;
        }
        isVideoPlayEnd = true;
        if(isEndCallByCSharp){
            ClearLogo();
        }
    }
    private void ClearLogo() {
        // A null textureView means cleanup already ran, so repeat calls do nothing.
        if(textureView == null){
            return;
        }
        if(mediaPlayer != null){
            // Listeners are detached before stop, reset and release, so no callback reaches a
            // released player.
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnPreparedListener(null);
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if(bgView != null){
            // Fades bgView out of the Unity view, and the texture view out of bgView. The fields
            // are then nulled so a later ClearLogo returns early.
            closeView(unityPlayer,bgView);
            closeView(bgView, textureView);
            bgView.removeView(textureView);
            bgView = null;
            textureView = null;
        }
        if (timer != null) {
            //取消超时
            timer.cancel();
            timer = null;
        }
        // The static reference is dropped before Unity is notified.
        mInstance = null;
        UnityPlayer.UnitySendMessage(CLOSE_CALLBACK_GO_NAME, CLOSE_CALLBACK_FUN_NAME, "");
    }

    /**
     * Fades the view from opaque to invisible over CLOSE_HIDE_TIME ms. setFillAfter keeps it
     * invisible until the end callback removes it from its parent.
     */
    private void closeView(final ViewGroup parent, final View view){
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(CLOSE_HIDE_TIME);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                parent.removeView(view);
            }
            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        view.setAnimation(animation);
        animation.start();
    }
}
