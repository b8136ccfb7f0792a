package kr.ralvono.rider;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int PHOTO_REQUEST = 41;
    private static final int LOCATION_REQUEST = 42;
    private static final String HOME_URL = "https://rider.example/?app=android";
    private static final String HOST = "rider.example";
    private static final String NAVER_MAP_PACKAGE = "com.nhn.android.nmap";
    private WebView web; private ProgressBar progress; private LinearLayout errorPanel;
    private ValueCallback<Uri[]> photoCallback; private File captureFile; private Uri captureUri;
    private boolean capturing;
    private boolean failed, permissionsReturned = false;
    private RiderAppUpdater updater;
    private RiderBackgroundSticker backgroundSticker;
    private JSONObject pendingLocation; private int pendingLocationId; private volatile boolean resumed = false; private WebMessagePort locationPort; private WebMessagePort updatePort; private WebMessagePort voicePort;
    private final DispatchSpeechInput dispatchInput = new DispatchSpeechInput(this, this::replyVoice);
    private TextToSpeech voiceEngine;
    private boolean voiceReady = false, voiceDestroyed = false;
    private int voiceRequestId = 0; private String voiceUtteranceId; private Runnable voiceTimeout;
    private final Handler voiceHandler = new Handler(Looper.getMainLooper());

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        updater = RiderAppUpdater.get(this);
        backgroundSticker = new RiderBackgroundSticker(this);
        clearCapture();
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(246,248,251));
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets stable = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime());
                view.setPadding(stable.left, stable.top, stable.right, stable.bottom);
                return insets;
            }
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new LinearLayout.LayoutParams(-1,dp(3)));
        web = new WebView(this); web.setBackgroundColor(Color.rgb(246,248,251));
        WebSettings set = web.getSettings();
        set.setJavaScriptEnabled(true); set.setDomStorageEnabled(true); set.setMediaPlaybackRequiresUserGesture(false); set.setAllowFileAccess(false);
        set.setAllowContentAccess(true); set.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        set.setJavaScriptCanOpenWindowsAutomatically(false); set.setSupportMultipleWindows(false);
        set.setUserAgentString(set.getUserAgentString() + " RalvoNoAndroid/1.0.11 RiderAppV2 RiderNaverNavigation");
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        WebView.setWebContentsDebuggingEnabled(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.isForMainFrame()) return false;
                Uri target = request.getUrl();
                if (trusted(target)) return false;
                if ("nmap".equals(target.getScheme())) {
                    if (request.hasGesture()
                        && view.getUrl() != null && trusted(Uri.parse(view.getUrl()))) {
                        openNaverNavigation(target,true);
                    }
                    return true;
                }
                if (request.hasGesture()) openExternal(target);
                return true;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                backgroundSticker.setRiderEligible(false);
                if (photoCallback != null) { photoCallback.onReceiveValue(null); photoCallback=null; }
                clearCapture(); pendingLocation=null; permissionsReturned=false; closeLocationPort(); closeUpdatePort(); stopVoice("navigation"); closeVoicePort();
                failed=false; progress.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                if (!failed) { web.setVisibility(View.VISIBLE); errorPanel.setVisibility(View.GONE); if (trusted(Uri.parse(url))) { openLocationPort(); openVoicePort(); openUpdatePort(); } }
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) showError();
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse res) {
                if (req.isForMainFrame() && res.getStatusCode() >= 400) showError();
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); showError();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view,int p){ progress.setProgress(p); }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (view.getUrl() == null || !trusted(Uri.parse(view.getUrl()))) return false;
                if (photoCallback != null) photoCallback.onReceiveValue(null);
                clearCapture(); photoCallback=callback;
                boolean wantsImage=false; for (String accept : params.getAcceptTypes()) if (accept!=null && accept.startsWith("image/")) wantsImage=true;
                try {
                    final Intent intent;
                    if (params.isCaptureEnabled() && wantsImage) {
                        File dir = new File(getCacheDir(),"rider-capture");
                        if(!dir.exists() && !dir.mkdirs()) throw new IOException();
                        captureFile = File.createTempFile("capture-",".jpg",dir);
                        captureUri = FileProvider.getUriForFile(MainActivity.this, getPackageName()+".fileprovider", captureFile);
                        capturing = true;
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                        intent.setClipData(ClipData.newRawUri("capture", captureUri));
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("image/*"); intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/jpeg","image/png","image/webp"});
                    }
                    startActivityForResult(intent,PHOTO_REQUEST);
                } catch (ActivityNotFoundException | IOException | SecurityException e) {
                    photoCallback.onReceiveValue(null); photoCallback=null; clearCapture();
                    Toast.makeText(MainActivity.this,"사진을 열 수 없습니다. 카메라 앱으로 촬영한 뒤 파일 선택을 이용해 주세요.",Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        web.setDownloadListener((url,ua,disp,mime,len)->{
            Uri uri = Uri.parse(url);
            if ("https".equals(uri.getScheme())) openExternal(uri);
            else Toast.makeText(this,"이 파일은 웹 브라우저에서 내려받아 주세요.",Toast.LENGTH_LONG).show();
        });
        root.addView(web,new LinearLayout.LayoutParams(-1,0,1));
        errorPanel = new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL); errorPanel.setGravity(Gravity.CENTER); errorPanel.setPadding(dp(28),dp(28),dp(28),dp(28));
        TextView err = new TextView(this); err.setText("우리꺼로\n\n서버에 연결할 수 없습니다.\n인터넷 연결을 확인한 뒤 다시 시도해 주세요.\n연결 전에는 배달 업무를 처리할 수 없습니다."); err.setTextSize(17); err.setGravity(Gravity.CENTER); errorPanel.addView(err);
        Button retry = new Button(this); retry.setText("다시 연결"); retry.setOnClickListener(v->{errorPanel.setVisibility(View.GONE);web.setVisibility(View.VISIBLE);web.loadUrl(HOME_URL);}); errorPanel.addView(retry);
        errorPanel.setVisibility(View.GONE); root.addView(errorPanel,new LinearLayout.LayoutParams(-1,0,1));
        setContentView(root);
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        initializeVoiceEngine();
        web.loadUrl(HOME_URL);
    }
    private void initializeVoiceEngine() {
        try {
        voiceEngine = new TextToSpeech(getApplicationContext(), status -> voiceHandler.post(() -> {
            if (voiceDestroyed || voiceEngine == null) return;
            try {
                if (status != TextToSpeech.SUCCESS || voiceEngine.setLanguage(Locale.KOREA) < TextToSpeech.LANG_AVAILABLE) {
                    voiceReady = false; return;
                }
                Voice best = null; int bestScore = -1;
                Set<Voice> voices = voiceEngine.getVoices();
                if (voices != null) for (Voice voice : voices) {
                    if (voice.getLocale() == null || !"ko".equals(voice.getLocale().getLanguage()) || voice.isNetworkConnectionRequired()) continue;
                    if (voice.getFeatures() != null && voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
                    String name = voice.getName().toLowerCase(Locale.ROOT);
                    int score = (name.contains("female") || name.contains("sunhi") || name.contains("heami") ? 10 : 0)
                        + (Locale.KOREA.getCountry().equals(voice.getLocale().getCountry()) ? 2 : 0);
                    if (best == null || score > bestScore || score == bestScore && voice.getName().compareTo(best.getName()) < 0) {
                        best = voice; bestScore = score;
                    }
                }
                voiceReady = best != null && voiceEngine.setVoice(best) == TextToSpeech.SUCCESS;
                voiceEngine.setPitch(1.0f);
                voiceEngine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id){}
                    @Override public void onDone(String id){voiceHandler.post(()->finishVoice(id,null));}
                    @Override public void onError(String id){voiceHandler.post(()->finishVoice(id,"tts_error"));}
                    @Override public void onError(String id,int code){voiceHandler.post(()->finishVoice(id,"tts_error"));}
                    @Override public void onStop(String id,boolean interrupted){voiceHandler.post(()->finishVoice(id,"cancelled"));}
                });
            } catch (RuntimeException error) { voiceReady=false; }
        }));
        } catch (RuntimeException error) { voiceReady=false; voiceEngine=null; }
    }
    private boolean voiceForeground(){ return resumed && !voiceDestroyed && !failed && web!=null && web.getUrl()!=null && trusted(Uri.parse(web.getUrl())); }
    private void closeVoicePort(){ dispatchInput.close(); if(voicePort!=null){voicePort.close();voicePort=null;} }
    private void openVoicePort(){
        if(!voiceForeground()) return;
        stopVoice("connection_changed"); closeVoicePort();
        WebMessagePort[] ports=web.createWebMessageChannel(); voicePort=ports[0];
        voicePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback(){@Override public void onMessage(WebMessagePort p, WebMessage m){
            if(p!=voicePort || !voiceForeground() || m.getData()==null || m.getData().length()>6000) return; int id=0;
            try{
                JSONObject request=new JSONObject(m.getData()); Object raw=request.opt("id");
                if(!(raw instanceof Number)||((Number)raw).doubleValue()!=((Number)raw).intValue()||((Number)raw).intValue()<=0) throw new IllegalArgumentException();
                id=((Number)raw).intValue();
                for(Iterator<String> keys=request.keys();keys.hasNext();){String key=keys.next(); if(!"id".equals(key)&&!"action".equals(key)&&!"text".equals(key)&&!"volume".equals(key)&&!"rate".equals(key)&&!"pitch".equals(key)&&!"targetId".equals(key)&&!"timeoutMs".equals(key)) throw new IllegalArgumentException();}
                String action=request.optString("action");
                if("status".equals(action)){replyVoice(id,new JSONObject().put("available",true).put("ready",voiceReady).put("language",voiceReady?"ko-KR":JSONObject.NULL).put("protocolVersion",2).put("supportsPitch",true),null);return;}
                if("inputStatus".equals(action)){replyVoice(id,dispatchInput.status(),null);return;}
                if("microphone".equals(action)){dispatchInput.requestPermission(id);return;}
                if("listen".equals(action)){if(voiceRequestId!=0){replyVoice(id,null,"voice_busy");return;}dispatchInput.listen(id,request.optInt("timeoutMs",7000));return;}
                if("openNavigation".equals(action)){String uriText=request.optString("text",""); boolean opened=uriText.length()<=4000&&dispatchInput.consumeNavigationResult(request.optInt("targetId",0))&&openNaverNavigation(Uri.parse(uriText),false); replyVoice(id,new JSONObject().put("opened",opened),null);return;}
                if("stopInput".equals(action)){dispatchInput.cancel(request.optInt("targetId",0));replyVoice(id,new JSONObject().put("cancelled",true),null);return;}
                if("cancel".equals(action)){int target=request.optInt("targetId",0); if(target>0 && target==voiceRequestId)stopVoice("cancelled");replyVoice(id,new JSONObject().put("cancelled",true),null);return;}
                if(!"speak".equals(action)) throw new IllegalArgumentException();
                Object textRaw=request.opt("text"), rateRaw=request.opt("rate"), volumeRaw=request.opt("volume"), pitchRaw=request.has("pitch")?request.opt("pitch"):1.0d; if(!(textRaw instanceof String)||!(rateRaw instanceof Number)||!(volumeRaw instanceof Number)||!(pitchRaw instanceof Number)) throw new IllegalArgumentException();
                String text=(String)textRaw; double rate=((Number)rateRaw).doubleValue(), volume=((Number)volumeRaw).doubleValue(), pitch=((Number)pitchRaw).doubleValue();
                if(text.trim().isEmpty()||text.length()>500||invalidVoiceText(text)||Double.isNaN(rate)||Double.isInfinite(rate)||rate<0.7||rate>1.5||Double.isNaN(volume)||Double.isInfinite(volume)||volume<0.0||volume>1.0||Double.isNaN(pitch)||Double.isInfinite(pitch)||pitch<0.7||pitch>1.3) throw new IllegalArgumentException();
                dispatchInput.close();
                if(!voiceReady||voiceEngine==null){replyVoice(id,null,"korean_voice_unavailable");return;}
                stopVoice("replaced"); voiceRequestId=id; voiceUtteranceId="bdpay-voice-"+id+"-"+System.nanoTime(); String utterance=voiceUtteranceId;
                if(voiceEngine.setSpeechRate((float)rate)!=TextToSpeech.SUCCESS||voiceEngine.setPitch((float)pitch)!=TextToSpeech.SUCCESS){finishVoice(utterance,"tts_error");return;}
                Bundle params=new Bundle(); params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,(float)volume);
                if(voiceEngine.speak(text,TextToSpeech.QUEUE_FLUSH,params,utterance)==TextToSpeech.ERROR){finishVoice(utterance,"tts_error");return;}
                // Stop the utterance if it runs past a limit scaled by text length and rate, capped at five minutes.
                voiceTimeout=()->{if(utterance.equals(voiceUtteranceId))stopVoice("timeout");}; voiceHandler.postDelayed(voiceTimeout,Math.min(300000L,(long)Math.ceil(20000+text.length()*350/rate)));
            }catch(Exception error){if(id>0&&id==voiceRequestId)stopVoice("tts_error");else replyVoice(id,null,"invalid_request");}
        }});
        web.postWebMessage(new WebMessage("bdpay-voice-port-v1",new WebMessagePort[]{ports[1]}),Uri.parse("https://"+HOST));
    }
    private boolean invalidVoiceText(String value){
        for(int i=0;i<value.length();i++){char c=value.charAt(i);
            if(c=='\u0000')return true;
            if(Character.isHighSurrogate(c)){if(i+1>=value.length()||!Character.isLowSurrogate(value.charAt(i+1)))return true;i++;}
            else if(Character.isLowSurrogate(c))return true;
        }
        return false;
    }
    private void replyVoice(int id,JSONObject data,String error){try{if(voicePort!=null)voicePort.postMessage(new WebMessage(new JSONObject().put("id",id).put("data",data==null?JSONObject.NULL:data).put("error",error==null?JSONObject.NULL:error).toString()));}catch(RuntimeException|JSONException ignored){}}
    private void finishVoice(String utterance,String error){
        if(utterance==null || !utterance.equals(voiceUtteranceId)) return;
        int reply=voiceRequestId; voiceRequestId=0; voiceUtteranceId=null;
        if(voiceTimeout!=null){voiceHandler.removeCallbacks(voiceTimeout);voiceTimeout=null;}
        if(error==null&&!voiceForeground()) error="paused";
        try{replyVoice(reply,error==null?new JSONObject().put("played",true):null,error);}catch(JSONException ignored){}
    }
    private void stopVoice(String error){String id=voiceUtteranceId;if(id!=null){finishVoice(id,error);try{if(voiceEngine!=null)voiceEngine.stop();}catch(RuntimeException ignored){}}}
    private void closeUpdatePort(){if(updatePort!=null){updatePort.close();updatePort=null;}}
    private void openUpdatePort(){
        closeUpdatePort(); WebMessagePort[] ports=web.createWebMessageChannel(); updatePort=ports[0];
        updatePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback(){@Override public void onMessage(WebMessagePort p, WebMessage m){
            if(p!=updatePort||web.getUrl()==null||!trusted(Uri.parse(web.getUrl()))||m.getData()==null||m.getData().length()>4000)return;
            int id=0; try{JSONObject request=new JSONObject(m.getData());id=request.getInt("id");
                String action=request.getString("action");
                if("dispatch-push-token".equals(action)){int callId=id;RiderDispatchMessaging.requestToken(MainActivity.this,token->{if(updatePort==p)try{replyUpdate(callId,new JSONObject().put("token",token),null);}catch(JSONException ignored){}});return;}
                if("status".equals(action)){replyUpdate(id,updater.status(),null);return;}
                if(!resumed)throw new IllegalStateException("앱을 화면에 열고 업데이트를 진행해 주세요.");
                if("sticker-status".equals(action)){backgroundSticker.setRiderEligible(request.getBoolean("rider"));replyUpdate(id,backgroundSticker.status(),null);return;}
                if("sticker-setting".equals(action)){boolean openSettings=backgroundSticker.configure(request.getBoolean("enabled"));replyUpdate(id,backgroundSticker.status(),null);if(openSettings)backgroundSticker.openPermissionSettings();return;}
                if("start".equals(action)){replyUpdate(id,updater.start(request),null);return;}
                if("install".equals(action)){replyUpdate(id,updater.install(()->resumed&&!isFinishing()&&!isDestroyed()),null);return;}
                if("permission".equals(action)){replyUpdate(id,updater.status(),null);updater.openPermission(MainActivity.this);return;}
                if(!"confirm".equals(action))throw new IllegalArgumentException("지원하지 않는 업데이트 요청입니다.");
                updater.confirm(MainActivity.this);replyUpdate(id,updater.status(),null);
            }catch(Exception error){replyUpdate(id,null,error.getMessage()==null?"업데이트 요청을 처리하지 못했습니다.":error.getMessage());}
        }});
        web.postWebMessage(new WebMessage("bdpay-update-port-v1",new WebMessagePort[]{ports[1]}),Uri.parse("https://"+HOST));
    }
    private void replyUpdate(int id,JSONObject data,String error){try{if(updatePort!=null)updatePort.postMessage(new WebMessage(new JSONObject().put("id",id).put("data",data==null?JSONObject.NULL:data).put("error",error==null?JSONObject.NULL:error).toString()));}catch(Exception ignored){}}
    private void closeLocationPort(){ if(locationPort!=null){locationPort.close();locationPort=null;} }
    private void openLocationPort(){
        closeLocationPort();
        WebMessagePort[] ports=web.createWebMessageChannel(); locationPort=ports[0];
        locationPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback(){@Override public void onMessage(WebMessagePort p,WebMessage m){
            if(web.getUrl()==null||!trusted(Uri.parse(web.getUrl())))return;
            if(m.getData()==null||m.getData().length()>8000)return;int id=0;
            try{JSONObject request=new JSONObject(m.getData());id=request.getInt("id");
                String action=request.optString("action");
                if("status".equals(action)){
                    String riderId=request.optString("riderId");
                    boolean shares=riderId.equals(RiderLocationService.riderId);
                    replyLocation(id,new JSONObject().put("running",shares&&RiderLocationService.running).put("riderId",riderId)
                        .put("sharingId",shares?RiderLocationService.sharingId:"")
                        .put("lastSent",shares?RiderLocationService.lastSent:0L)
                        .put("warning",shares?RiderLocationService.warning:""),null);return;
                }
                if("stop".equals(action)){
                    pendingLocation=null;
                    stopService(new Intent(MainActivity.this,RiderLocationService.class));
                    replyLocation(id,new JSONObject().put("stopped",true),null);return;
                }
                if(!"start".equals(action))return;
                if(!resumed)throw new IllegalStateException("앱을 화면에 연 상태에서 위치 공유를 켜주세요.");
                if(pendingLocation!=null)throw new IllegalStateException("위치 권한 확인을 먼저 완료해 주세요.");
                String token=request.optString("token");
                if(!token.matches("[a-f0-9]{64}")||request.optString("apiKey").isEmpty()||request.optString("apiKey").length()>3000)throw new IllegalArgumentException("위치 공유 요청을 다시 확인해 주세요.");
                UUID.fromString(request.getString("riderId"));UUID.fromString(request.getString("sharingId"));
                Instant.parse(request.getString("expiresAt"));
                pendingLocation=request;pendingLocationId=id;permissionsReturned=false;
                ArrayList<String> missing=new ArrayList<>();
                if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
                    missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if(Build.VERSION.SDK_INT>=33
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)
                    missing.add(Manifest.permission.POST_NOTIFICATIONS);
                if(missing.isEmpty())startPendingLocation();else requestPermissions(missing.toArray(new String[0]),LOCATION_REQUEST);
            }catch(Exception error){replyLocation(id,null,error.getMessage()==null?"위치 공유 요청을 처리할 수 없습니다.":error.getMessage());}
        }});
        web.postWebMessage(new WebMessage("bdpay-location-port-v1",new WebMessagePort[]{ports[1]}),Uri.parse("https://"+HOST));
    }
    private void replyLocation(int id,JSONObject data,String error){
        try{if(locationPort!=null)locationPort.postMessage(new WebMessage(new JSONObject().put("id",id).put("data",data==null?JSONObject.NULL:data).put("error",error==null?JSONObject.NULL:error).toString()));}catch(Exception ignored){}
    }
    private void startPendingLocation(){
        JSONObject request=pendingLocation;int id=pendingLocationId;pendingLocation=null;if(request==null)return;
        try{
            if(web.getUrl()==null||!trusted(Uri.parse(web.getUrl()))||!resumed)throw new IllegalStateException("앱을 화면에 열고 다시 켜주세요.");
            if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
                throw new IllegalStateException("위치 권한이 거절되었습니다. 앱 설정에서 위치를 허용해 주세요.");
            if(Build.VERSION.SDK_INT>=33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)
                throw new IllegalStateException("공유 상태와 중지 버튼을 표시하려면 알림 권한을 허용해 주세요.");
            startForegroundService(new Intent(this,RiderLocationService.class)
                .setAction(RiderLocationService.START)
                .putExtra("token",request.getString("token"))
                .putExtra("apiKey",request.getString("apiKey"))
                .putExtra("riderId",request.getString("riderId"))
                .putExtra("sharingId",request.getString("sharingId"))
                .putExtra("expiresAt",Instant.parse(request.getString("expiresAt")).toEpochMilli()));
            replyLocation(id,new JSONObject().put("started",true),null);
        }catch(Exception error){replyLocation(id,null,error.getMessage()==null?"위치 공유를 시작하지 못했습니다.":error.getMessage());}
    }
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){
        super.onRequestPermissionsResult(code,permissions,results);
        if(code==LOCATION_REQUEST){permissionsReturned=true;if(resumed)startPendingLocation();}
    }
   private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    @Override protected void onActivityResult(int req,int code,Intent data){
        super.onActivityResult(req,code,data);
        if(req!=PHOTO_REQUEST||photoCallback==null)return;
        Uri result=capturing?captureUri:(data==null?null:data.getData());
        if(!capturing&&result!=null&&(getPackageName()+".fileprovider").equals(result.getAuthority()))result=null;
        boolean readable=false;
        if(code==RESULT_OK&&result!=null&&"content".equals(result.getScheme())&&web.getUrl()!=null&&trusted(Uri.parse(web.getUrl()))) {
            try {
                String type=getContentResolver().getType(result);
                if(("image/jpeg".equals(type)||"image/png".equals(type)||"image/webp".equals(type))) {
                    try(AssetFileDescriptor descriptor=getContentResolver().openAssetFileDescriptor(result,"r")){
                        readable=descriptor!=null&&descriptor.getLength()>0L&&descriptor.getLength()<=20L*1024L*1024L;
                    }
                }
            } catch(IOException | SecurityException ignored) { }
        }
        Uri[] selected=null; if(readable) selected=new Uri[]{result};
        if(captureUri!=null) revokeUriPermission(captureUri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        photoCallback.onReceiveValue(selected); photoCallback=null; capturing=false;
        if(selected==null){clearCapture();if(code==RESULT_OK)Toast.makeText(this,"20MB 이하의 JPG·PNG·WebP 사진을 선택해 주세요.",Toast.LENGTH_LONG).show();}
    }
    private void clearCapture(){
        if(captureUri!=null)revokeUriPermission(captureUri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        captureFile=null;captureUri=null;capturing=false;
        File[] files=new File(getCacheDir(),"rider-capture").listFiles();
        if(files!=null)for(File file:files)if(file.isFile())file.delete();
    }
    private boolean trusted(Uri uri){ return "https".equals(uri.getScheme())&&HOST.equals(uri.getHost())&&(uri.getPort()==-1||uri.getPort()==443); }
    private void showError(){ closeUpdatePort();stopVoice("navigation");closeVoicePort();failed=true; progress.setVisibility(View.GONE); web.setVisibility(View.GONE); errorPanel.setVisibility(View.VISIBLE); }
    private void openExternal(Uri uri) {
        String scheme=uri.getScheme();
        if(!"https".equals(scheme)&&!"tel".equals(scheme)&&!"mailto".equals(scheme))return;
        try{startActivity(new Intent("tel".equals(scheme)?Intent.ACTION_DIAL:Intent.ACTION_VIEW,uri));}
        catch(ActivityNotFoundException e){Toast.makeText(this,"연결할 앱이 없습니다.",Toast.LENGTH_SHORT).show();}
    }
    
    private boolean openNaverNavigation(Uri uri, boolean startFromWeb) {
        if (!"nmap".equals(uri.getScheme()) || !"navigation".equals(uri.getEncodedAuthority())
            || uri.getPath()!=null && !uri.getPath().isEmpty()) return false;
        String latitude=uri.getQueryParameter("dlat"), longitude=uri.getQueryParameter("dlng");
        String name=uri.getQueryParameter("dname");
        if(latitude==null||longitude==null||name==null||name.trim().isEmpty()||name.length()>300)return false;
        try {
            double lat=Double.parseDouble(latitude), lng=Double.parseDouble(longitude);
            if(lat<31.43||lat>44.35||lng<122.37||lng>132.0)return false;
            Uri safe=new Uri.Builder().scheme("nmap").authority("navigation")
                .appendQueryParameter("dlat",Double.toString(lat))
                .appendQueryParameter("dlng",Double.toString(lng))
                .appendQueryParameter("dname",name).appendQueryParameter("appname",getPackageName()).build();
            startActivity(new Intent(Intent.ACTION_VIEW,safe).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(NAVER_MAP_PACKAGE));
            return true;
        } catch(NumberFormatException invalid) {
            return false;
        } catch(ActivityNotFoundException missing) {
            if(startFromWeb) openExternal(Uri.parse("https://play.google.com/store/apps/details?id="+NAVER_MAP_PACKAGE));
            return false;
        }
    }
    private void goBack(){ if(web.getUrl()!=null&&trusted(Uri.parse(web.getUrl()))){web.evaluateJavascript("(()=>{const d=document.querySelector('dialog[open]');if(d){d.requestClose?d.requestClose():d.close();return true;}return false;})()",v->{if(!"true".equals(v)){if(web.canGoBack())web.goBack();else moveTaskToBack(true);}});return;}if(web.canGoBack())web.goBack();else moveTaskToBack(true); }
    @Override @SuppressWarnings("deprecation") public void onBackPressed(){ goBack(); }
    @Override protected void onUserLeaveHint(){ super.onUserLeaveHint(); backgroundSticker.show(); }
    @Override public void onConfigurationChanged(Configuration config){
        super.onConfigurationChanged(config); backgroundSticker.displayChanged();
    }
    @Override protected void onResume(){
        super.onResume(); backgroundSticker.hide(); resumed=true;
        if(permissionsReturned&&pendingLocation!=null)startPendingLocation();
        if(web!=null){web.onResume();if(!failed&&web.getUrl()!=null&&trusted(Uri.parse(web.getUrl()))){openVoicePort();openUpdatePort();}if(web.getUrl()!=null&&trusted(Uri.parse(web.getUrl())))web.evaluateJavascript("window.dispatchEvent(new Event('bdpay:resume'))",null);}
    }
    @Override protected void onPause(){ resumed=false;closeUpdatePort();stopVoice("paused");closeVoicePort();if(web!=null){CookieManager.getInstance().flush();web.onPause();}super.onPause(); }
    @Override protected void onStop(){ super.onStop(); backgroundSticker.show(); }
    @Override protected void onDestroy(){
        backgroundSticker.hide();
        closeUpdatePort();
        voiceDestroyed=true;stopVoice("destroyed");closeVoicePort();voiceHandler.removeCallbacksAndMessages(null);if(voiceEngine!=null){voiceEngine.shutdown();voiceEngine=null;}clearCapture();closeLocationPort();pendingLocation=null;if(photoCallback!=null){photoCallback.onReceiveValue(null);photoCallback=null;}if(web!=null){web.stopLoading();web.destroy();}super.onDestroy();
    }
}
