/*
 * Offers an app update in a dialog, downloads the APK to external storage with resume support, and
 * then launches the package installer. Choosing update calls showWaitDialog and downloadTheFile.
 * downloadTheFile starts one thread running doDownloadTheFile and a second thread that posts a
 * progress message every second until the volatile flags finished or isInterupted turn true. The
 * byte offset and total size are persisted through SPSetting, so a later attempt requests a Range
 * from the saved offset and writes at that position. Declining the prompt, or acknowledging a
 * download error, runs clickCancel, which shuts the app down when the stored update is enforced.
 */
package com.calvotec.android.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.URLUtil;

import com.calvotec.android.R;
import com.calvotec.android.activity.BaseActivity;
import com.calvotec.android.activity.MainTabUI;
import com.calvotec.android.domain.UpdateInfo;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.EntityListManager;
import com.calvotec.android.storage.PublicDBPersistentHelper;
import com.calvotec.android.storage.SPSetting;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

public class MyAutoUpdate {

	private final static String TAG = "AutoUpdate"; 

	public Context activity = null;
	public int versionCode = 0;
	public String versionName = "";
	private String updateDirectory		= "";
	private String apkFileAbsolutePath = "";	
	Thread downLoadThread = null;	
	private String strURL;				
	private	String version;
	private File myTempFile;
	private ProgressDialog progressDialog;
	/**
	 * Set by the cancel button or by a download error, and read by both worker threads, hence
	 * volatile.
	 */
	private	volatile boolean isInterupted	=	false;		
	public boolean click=false;
	protected PublicDBPersistentHelper dbUpdateInfo;
	
	public MyAutoUpdate(Context activity,String strURL,String version){
		this.activity 		= activity;
		this.strURL	  		= strURL;
		this.version  		= version;
		dbUpdateInfo = new PublicDBPersistentHelper(activity);
	}
	
	/**
	 * 显示更新提示（返回中时不显示）
	 * @param context
	 * */
	public void check(Context context){
			if(!MainTabUI.isBack_mainT&&!BaseActivity.isBack_baseA)
			showUpdateDialog(context);
	}
	
	
	
	/**
	 * Returns true only when an active network exists and reports connected; an exception yields
	 * false.
	 */
	public static boolean isNetworkAvailable(Context ctx)
	{
		boolean isAvailable = false;
		try
		{
			ConnectivityManager mgrConn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mgrConn.getActiveNetworkInfo();
			if( null != info && info.isConnected())
			{
				isAvailable = true;
				return isAvailable;
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return isAvailable;
	}
	
	public void showUpdateDialog(Context context){		

		// The dialog is built on the constructor's Context while its strings come from the
		// argument. The back-key listener keeps it from being dismissed, so the user must pick a
		// button.
		new AlertDialog.Builder(activity).setTitle(context.getString(R.string.version_update)).
			setMessage(context.getString(R.string.whether_update_to_version) + version + "?").				
			setOnKeyListener(new backlistener()).
			setPositiveButton(context.getString(R.string.fmt_update), 
			  new DialogInterface.OnClickListener() {
				  @Override
					public void onClick(
							DialogInterface dialog,
							int which) {
					dialog.cancel();
					dialog.dismiss();
					showWaitDialog();
					downloadTheFile();
				  }
			  }
			).setNegativeButton(context.getString(R.string.app_cancel),
					new DialogInterface.OnClickListener() {							
				@Override
				public void onClick(
						DialogInterface dialog,
						int which) {
					dialog.cancel();
					dialog.dismiss();
					clickCancel();
				}
			}).show();			
	}

	/**
	 * When logged in and the stored update record has enforce equal to "1", declining clears saved
	 * user info and entity lists, stops the receive service, cancels notifications and kills the
	 * process. Otherwise it only closes the database helper in finally. Exceptions are swallowed.
	 */
	public void clickCancel() {
		try{
			UpdateInfo updateInfo = new UpdateInfo();
			updateInfo = dbUpdateInfo.quryUpdateInfo();
			if(MessagesReceiveService.haveLogin){
				if(updateInfo!=null&&updateInfo.getEnforce().equals("1")){
					EntityListManager m =EntityListManager.initDefaultEntityListManage(activity);
					getSetting().clearUserInfo();
					getSetting().setGotRoomName(false);
					activity.stopService(new Intent(activity,MessagesReceiveService.class));
					m.clearAll();
					if(MessagesReceiveService.notifySender.mNotificationManager!=null)
						MessagesReceiveService.notifySender.mNotificationManager.cancelAll();
				        android.os.Process.killProcess(android.os.Process.myPid());
				        System.exit(0);
				}
			}
		}catch (Exception e) {
		}finally{
			if(dbUpdateInfo!=null)
			dbUpdateInfo.close();
		}

	}
	
	/**
	 * Returns true for the back key, consuming it; other keys are left to the dialog.
	 */
	class backlistener implements DialogInterface.OnKeyListener {				
	    @Override
		public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            return true;
	        } else {
	            return false;
	        }
	    }
	} 
	private SPSetting getSetting()
	{
		return new SPSetting( activity );
	}
	/**
	 * The cancel button sets isInterupted, which makes the download loop return after its next
	 * read and makes the polling thread exit without installing. The partial file and the saved
	 * offset stay for a later resume.
	 */
	public void showWaitDialog(){
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("正在下载安装包... ");
		DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					 progressDialog.cancel();
					 progressDialog.dismiss();
					 isInterupted=true;
					 downLoadThread.interrupt();
				}
			};
		progressDialog.setButton("取消", btnListener);
		progressDialog.show();
	}

	/**
	 * On lookup failure, versionCode and versionName keep their previous values.
	 */
	public void getCurrentVersion(){
		try {			
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}	
	
	private void downloadTheFile() {	
		click=true;
		finished = false;
		isInterupted = false;
		// Shows the exception text passed in msg.obj and closes the progress dialog; its OK button
		// runs clickCancel.
		final	Handler handler	=	new Handler() {
			public	void handleMessage(Message msg) {
				AlertDialog.Builder builder	=	new	AlertDialog.Builder	(activity);
				builder.setTitle("错误信息");
				builder.setIcon(R.drawable.icon);
				builder.setMessage((String)msg.obj);
				builder.setPositiveButton("Ok",	new	DialogInterface.OnClickListener() {
					
					@Override
					public	void onClick(DialogInterface dialog, int which) {
						clickCancel();
					}
				});
				builder.create().show();
				progressDialog.cancel();
				progressDialog.dismiss();
			}
		};
		try{
			Runnable r = new Runnable(){				
				public void run() {
					try {
						doDownloadTheFile();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						// Marking the run interrupted makes the polling thread stop and skip the
						// installer.
						isInterupted = true;
						
						Message msg = handler.obtainMessage(0);
						msg.obj = e.getMessage();
						handler.sendMessage(msg);
					}
				}
			};
			downLoadThread = new Thread(r);
			downLoadThread.start();
			// The installer opens only when the loop ended because finished was set, not because
			// of a cancel or an error.
			new Thread(){
				public void run(){
					while(!finished && !isInterupted){
						sendMsg(1);
						try{
							sleep(1000);
						}catch(InterruptedException e){
							e.printStackTrace();
						}
					}
					progressDialog.cancel();
					progressDialog.dismiss();
					if(!isInterupted){
						openFile(myTempFile);
					}
				}
			}.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Total APK bytes and bytes written so far; the field handler turns them into the shown
	 * percentage.
	 */
	int fileSize = 0;
	int downLoadFileSize = 0;
	/**
	 * 下载更新文件
	 * @throws Exception
	 */
	private void doDownloadTheFile() throws Exception{
		if (URLUtil.isNetworkUrl(strURL)) { 
			downLoadFileSize = getSetting().getDownloadSize();
			updateDirectory = Environment.getExternalStorageDirectory() + "/weiliao/update/";		
			myTempFile = new File(updateDirectory);
			if(!myTempFile.exists())	{
				if(!myTempFile.mkdirs()){						
					throw new RuntimeException("无SD卡!");
				}				
			}
			apkFileAbsolutePath = updateDirectory + "weiliao.apk";
			myTempFile = new File(apkFileAbsolutePath);		
			
			// A non-empty file with no saved offset cannot be resumed, so it is deleted and the
			// download starts over.
			if( myTempFile.exists()&&downLoadFileSize==0&&myTempFile.length()>0){
				myTempFile.delete();
			}
			
			if(myTempFile.exists() || myTempFile.createNewFile()){
			}else{
				throw new RuntimeException("创建文件失败!");
			}

			URL myURL = new URL(strURL);
			URLConnection conn = myURL.openConnection();
		
			conn.setRequestProperty("User-Agent", "NetFox");
			// Requests bytes from the saved offset onward. When the server honours the range,
			// Content-Length covers only the remaining bytes.
			conn.setRequestProperty("Range", "bytes="+getSetting().getDownloadSize()+"-");
			conn.connect();
			InputStream is = conn.getInputStream();
			fileSize = conn.getContentLength();
			if(fileSize <= 0) {
				throw new RuntimeException("无法获知文件大小 ");
			}
			// The total is saved only on a fresh start. On resume, the saved total replaces the
			// partial length, so percentages stay relative to the whole file.
			if(getSetting().getDownloadSize()==0){
				getSetting().saveFileSize(fileSize);
			}else{
				fileSize = getSetting().getFileSize();
			}			
			if(is == null) {
				throw new RuntimeException("下载失败!");
			}

			// Seeking to the saved offset makes resumed bytes land after the part already on disk.
			RandomAccessFile fos =  new RandomAccessFile(myTempFile,"rw");
			try{
			fos.seek(downLoadFileSize);
			byte buf[] = new byte[8192];								
			do{		   		
				int numread = is.read(buf);
				if(numread == -1){					
					finished = true;
					break;
				}								
				if(isInterupted){
					return;			
				}
				fos.write(buf,0,numread);							
				downLoadFileSize += numread;
				// The offset is saved after every chunk of up to 8 KB, so an interrupted run
				// resumes from the last written byte.
				getSetting().saveDownloadSize(downLoadFileSize);
			}while(true);
			}finally{
			try{
				is.close();
			}catch(Exception ex){
				Log.e(TAG, "getDataSource() error: " + ex.getMessage(),ex);
			}
				fos.close();
			}
		}else{
			Log.e("|||||||||||||", "getDataSource() It's a wrong URL!");
		}
	}	
	
	/**
	 * Set only when the stream reaches its end; the polling thread waits for it before opening the
	 * installer.
	 */
	private volatile boolean finished = false;
	private void sendMsg(int flag){					
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	
	/**
	 * Receives what 1 from sendMsg once a second. The percent is computed in long: 4,000,000 of
	 * 8,000,000 bytes gives 400,000,000 / 8,000,000 = 50, and the cast keeps 30,000,000*100 from
	 * overflowing int. Without a progress dialog the message is dropped before super runs.
	 */
	private	Handler handler	=	new	Handler(){
		
		public	void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
			case 1:
				if(progressDialog!=null){
					progressDialog.setProgress(downLoadFileSize);
					int result	=	0;
					if(fileSize	!=	0){//防止除数为0的情况；
						result	=	(int)(((long)downLoadFileSize*100)/fileSize);
					}
					progressDialog.setMessage(activity.getString(R.string.updateTips) + result + "%");
				}else{
					return;
				}
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Hands the APK to the system installer, then clears the saved offset so the next update
	 * starts from zero.
	 */
	private void openFile(File f) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
        activity.startActivity(it); 
        getSetting().resetDownloadSize();
    }
	public void delFile() {
		Log.i(TAG, "The TempFile(" + apkFileAbsolutePath + ") was deleted.");
		File myFile = new File(apkFileAbsolutePath);
		if(myFile.exists()){
			myFile.delete();
		}
	}
	
	private String getMIMEType(File f){		
		String type="";
		String fName = f.getName();
		/* 取得扩展名 */
		String end=fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase(); 
		/* 依扩展名的类型决定MimeType */
		if(end.equals("m4a")||end.equals("mp3")||end.equals("mid")||
				end.equals("xmf")||end.equals("ogg")||end.equals("wav")){
			type = "audio";
		}else if(end.equals("3gp")||end.equals("mp4")){
			type = "video";
		}else if(end.equals("jpg")||end.equals("gif")||end.equals("png")||
				end.equals("jpeg")||end.equals("bmp")){
			type = "image";
		}else if(end.equals("apk")){
			type = "application/vnd.android.package-archive";
		}else{
			type="*";
		}
		if(end.equals("apk")){
		}else{
			type += "/*";	
		}
		return type;
	}
	
	/**
	 * Recursively deletes every file under path but leaves the directories; a missing path or a
	 * plain file returns at once.
	 */
	public void delAllFile(String path) {    
        File file = new File(path);    
        if (!file.exists()) {    
            return;    
        }    
        if (!file.isDirectory()) {    
            return;    
        }    
        String[] tempList = file.list();    
        File temp = null;  
        for (int i = 0; i < tempList.length; i++) {    
            if (path.endsWith(File.separator)) {    
                temp = new File(path + tempList[i]);    
            }    
            else {    
                temp = new File(path + File.separator + tempList[i]);    
            }    
            if (temp.isFile()) {    
                temp.delete();    
            }    
            if (temp.isDirectory()) {    
                delAllFile(path+"/"+ tempList[i]);//先删除文件夹里面的文件  
            }    
        }
    }
}
