/*
 * Shows one image full screen with zoom controls, taking the source from intent extras. With
 * fromWhere "sendImage" it shows image_file_path and two buttons that finish with result code 4
 * and the compressed or the original path. With "lookImage_from", a positive orgImageSize and no
 * orgImagePath, it asks MessagesReceiveService.jni for the original and keeps the progress overlay
 * up; otherwise it shows orgImagePath if given, else image_file_path. A background thread decodes
 * the file and posts SHOW_LOCAL_IMAGE to handler, and the receiver registered in onCreate feeds
 * download progress and the finished file into that handler.
 */
package com.calvotec.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.calvotec.android.R;
import com.calvotec.android.domain.OfflineFileInfo;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.ui.ImageZoomView;
import com.calvotec.android.ui.SimpleZoomListener;
import com.calvotec.android.ui.ZoomState;
import com.calvotec.android.util.ComputeSampleSizeOOM;
import com.calvotec.android.util.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 浏览图片
 * 
 */
public class ImageBrowserUI  extends BaseActivity {
	
	// ZoomView, the main object of the Activity
	private ImageZoomView mZoomView;

	private ZoomState mZoomState;
	private Bitmap mBitmap;
	private SimpleZoomListener mZoomListener;     //图片手势监听
	
	private ProgressBar progressBar;
	private Button sendEncodeImage;   //发送压缩图片
	private Button sendOriginalImage;   //发送原图
	private TextView progressPercent;   
	private TextView recImageProgress,grayBg;   //灰色背景  
	private Button cancelReceive;  //取消接收大图
	/**
	 * Stays true unless the original is being fetched; while false, SHOW_LOCAL_IMAGE leaves the
	 * progress overlay visible so download progress stays on screen over the preview.
	 */
	private boolean progressCancel = true;//判断是否进入显示大图
	private String fromWhere;
	/**
	 * Set together with jidFrom only when a fetch starts; the broadcast receiver ignores any
	 * broadcast that does not match both.
	 */
	private String fileHash = "";//打开和关闭文件传输用，标识这个文件
	private String jidFrom = "";//别人的jid
	private String showImagePath;
	/**
	 * The what codes of handler messages; all three are handled on the main thread.
	 */
	private final int SHOW_LOCAL_IMAGE=0,SET_RECEIVEIMAGE_PROGRESS=1,RECEIVE_IMAGE_FROMSERVER=2;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		regRecOrgImage(this);
		mZoomView = (ImageZoomView) findViewById(R.id.zoomView);
		progressBar = (ProgressBar) findViewById(R.id.progress_large);
		progressPercent = (TextView) findViewById(R.id.percent);
		progressBar.setVisibility(View.VISIBLE);
		progressPercent.setVisibility(View.VISIBLE);
		
		cancelReceive = (Button) findViewById(R.id.cancelReceive);
		cancelReceive.setVisibility(View.GONE);
		sendEncodeImage = (Button) findViewById(R.id.sendEncodeImage);
		sendOriginalImage = (Button) findViewById(R.id.sendOriginalImage);
		recImageProgress = (TextView)findViewById(R.id.recImageProgress);
		recImageProgress.setVisibility(View.VISIBLE);
		grayBg = (TextView)findViewById(R.id.grayBg);
		grayBg.setVisibility(View.VISIBLE);
		
		final String dir = getIntent().getExtras().getString("image_file_path");
		showImagePath = dir;
		fromWhere = getIntent().getExtras().getString("fromWhere");
		if(fromWhere!=null&&fromWhere.equals("sendImage")){//如果是发送图片，则需要有多一些选择显示
			sendEncodeImage.setVisibility(View.VISIBLE);
			sendOriginalImage.setVisibility(View.VISIBLE);
			
			final String encodeImagePath = getIntent().getExtras().getString("encodeImagePath");
			// Both sizes are whole kilobytes from getImageSize, 0 when the path is null, empty or
			// unreadable.
			int encodeImageSize = getImageSize(encodeImagePath);
			int originalImageSize  = getImageSize(dir);
			
			// The compressed label never shows more than the original, e.g. compressed 300 and
			// original 250 shows 250kb.
			if(encodeImageSize>originalImageSize){
				encodeImageSize = originalImageSize;
			}
			sendEncodeImage.setText(getString(R.string.sendEncodeImage)+"("+encodeImageSize+"kb"+")");
			sendEncodeImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.putExtra("sendImagePath", encodeImagePath);
					// Result code 4 with extra sendImagePath tells the caller which file to send;
					// both buttons use the same code and differ only in the path.
					ImageBrowserUI.this.setResult(4, intent);
					finish();
					System.gc();
				}
			});
			sendOriginalImage.setText(getString(R.string.sendOriginalImage)+"("+originalImageSize+"kb"+")");
			sendOriginalImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.putExtra("sendImagePath", dir);
					ImageBrowserUI.this.setResult(4, intent);
					finish();
					System.gc();
				}
			});
		}else{
			sendEncodeImage.setVisibility(View.GONE);
			sendOriginalImage.setVisibility(View.GONE);
			String orgImagePath = getIntent().getExtras().getString("orgImagePath");
			if(fromWhere!=null&&fromWhere.equals("lookImage_from")){//好友发送大图到我显示----》开启文件传输获取指定大图
				int orgImageSize = getIntent().getExtras().getInt("orgImageSize", 0);//这个值为0时就不显示原图提示了
				// Fetches only when a size was sent and no local original exists; a size of 0
				// skips the fetch and the screen shows image_file_path.
				if(orgImageSize>0&&(orgImagePath==null||orgImagePath.equals(""))){
					fileHash = getIntent().getExtras().getString("fileHash");
					jidFrom = getIntent().getExtras().getString("jidFrom");
					OfflineFileInfo ofinfo = new OfflineFileInfo();
					ofinfo.setFileHash(fileHash);
					ofinfo.setFileSize(orgImageSize);
					ofinfo.setFileType(1);
					ofinfo.setJidFrom(jidFrom);
					// Starts the transfer; its progress and completion arrive as receive_orgImage
					// broadcasts handled by createRecOrgImage.
					MessagesReceiveService.jni.getOfflineFile(ofinfo, false);
					
					progressCancel = false;
					cancelReceive.setVisibility(View.VISIBLE);
					cancelReceive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Aborts the transfer identified by fileHash before closing the
							// screen.
							MessagesReceiveService.jni.abortRecvFile(fileHash);
							cancelReceive.setVisibility(View.GONE);
							finish();
						}
					});
					
				}else if(orgImagePath!=null&&(!orgImagePath.equals(""))){
					showImagePath = orgImagePath;
				}
			}else if(orgImagePath!=null&&(!orgImagePath.equals(""))){
				showImagePath = orgImagePath;
			}
		}
		
		// Decoding runs off the main thread; the result goes back through handler because views
		// may only be changed on the main thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				File imageFile = new File(showImagePath);
				InputStream is = null;
				
				// The stream is opened first as an existence check: if the file cannot be opened
				// nothing is posted and the progress overlay stays.
				try {
					is = new FileInputStream(imageFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace(); 
				} 
				if(is != null) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// The first pass reads only the dimensions into opts and allocates no pixels,
					// so the sample size can be computed from them.
					opts.inJustDecodeBounds = true; //优化
					BitmapFactory.decodeFile(showImagePath, opts);
					opts.inSampleSize = ComputeSampleSizeOOM.computeSampleSize(opts, -1, 968 * 1024);
					opts.inJustDecodeBounds = false;
					// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving the
					// memory of the decoded bitmap.
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
					opts.inPurgeable = true;
					opts.inInputShareable = true;
					
					try {
						mBitmap = BitmapFactory.decodeStream(is, null, opts);
					} catch (OutOfMemoryError e) {
						Log.e("BaseActivity","内存错误。。。。imagebrowserui 236。");
						if (mBitmap != null) {
							mBitmap.recycle();
						}
						// On OutOfMemoryError no message is posted, so the screen keeps its
						// progress overlay and shows no image.
						return;
					}
					
					int exifOrientation = ImageUtil.getExifOrientation(showImagePath);
					// A nonzero EXIF orientation replaces the decoded bitmap with a rotated one so
					// the image appears upright.
					if (exifOrientation != 0) {
						mBitmap = ImageUtil.rotation(mBitmap, exifOrientation);
					}
					
					handler.obtainMessage(SHOW_LOCAL_IMAGE).sendToTarget();
				}
			}
		});
		
		thread.start();
		
		// Set up the zoom controller
		ZoomControls zoomCtrl = (ZoomControls) findViewById(R.id.zoomCtrl);
		
		zoomCtrl.setOnZoomInClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mZoomState is assigned only when SHOW_LOCAL_IMAGE is handled; until then there
				// is nothing to zoom.
				if (mZoomState == null)
					return;
				float z = mZoomState.getZoom();
				mZoomState.setZoom(z + 0.25f); //每次放大0.25
				// Pushes the new zoom to the view and to the touch listener that share this state,
				// e.g. 1.0 becomes 1.25 on screen.
				mZoomState.notifyObservers();
			}
		});
		
		zoomCtrl.setOnZoomOutClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mZoomState == null)
					return;
				float z = mZoomState.getZoom();
				mZoomState.setZoom(z - 0.25f);//每次缩小0.25
				mZoomState.notifyObservers();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases whichever bitmap is current, the preview or the received original.
		if(mBitmap!=null){
			mBitmap.recycle();
		}
		unregRecOrgImage(this);
	}
	
	// Reset to the default zoom and pan
	private void resetZoomState() {
		// Called once per new ZoomState, so each image opens at zoom 1 with pan 0.5 on both axes.
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
	}
	
	public int getImageSize(String imagePath){
		int imageSize = 0;
		if(imagePath!=null&&!imagePath.equals("")){
			try {
				File file=new File(imagePath);
				FileInputStream in  = new FileInputStream(file);
				// Whole kilobytes of 1000 bytes by integer division, e.g. 1,234,567 bytes gives
				// 1234; an IOException is printed and leaves 0.
				imageSize = in.available() / 1000;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imageSize;
		
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_LOCAL_IMAGE:
				// When an original is still downloading, the overlay stays until
				// RECEIVE_IMAGE_FROMSERVER hides it.
				if(progressCancel){
					progressBar.setVisibility(View.GONE);
					progressPercent.setVisibility(View.GONE);
					recImageProgress.setVisibility(View.GONE);
					grayBg.setVisibility(View.GONE);
				}
				mZoomView.setImage(mBitmap);
				
				// One ZoomState shared by the view and the touch listener, so gestures and the
				// zoom buttons act on the same state.
				mZoomState = new ZoomState();
				mZoomView.setZoomState(mZoomState);
				// Set up the view's touch listener which calls the zoom
				mZoomListener = new SimpleZoomListener();
				mZoomListener.setZoomState(mZoomState);
				mZoomView.setOnTouchListener(mZoomListener);
				
				resetZoomState();
				break;
			case SET_RECEIVEIMAGE_PROGRESS:
				// obj is the {percent, progress} pair built by the receiver; a percent of 42 shows
				// as 42%.
				Object[] objs = (Object[])msg.obj;
				progressPercent.setText(objs[0]+"%");
				recImageProgress.setText(objs[1]+"");
				break;
			case RECEIVE_IMAGE_FROMSERVER:
				String path = (String)msg.obj;
				cancelReceive.setVisibility(View.GONE);
				// The received original replaces the displayed bitmap, sampled down as the first
				// image is. The zoom state created for the first image stays attached.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opts);
				opts.inSampleSize = ComputeSampleSizeOOM.computeSampleSize(opts, -1, 968 * 1024);
				opts.inJustDecodeBounds = false;
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				mBitmap = BitmapFactory.decodeFile(path, opts);
				mZoomView.setImage(mBitmap);
				progressBar.setVisibility(View.GONE);
				progressPercent.setVisibility(View.GONE);
				recImageProgress.setVisibility(View.GONE);
				grayBg.setVisibility(View.GONE);
				break;
			}
		}
	};
	private BroadcastReceiver createRecOrgImage = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String jidFrom_prog = intent.getStringExtra("jidFrom");
			String fileHash_prog = intent.getStringExtra("fileHash");
			String comeFrom = intent.getStringExtra("comeFrom");
			// Only broadcasts for the file this screen is fetching count: both the sender jid and
			// the hash must equal the stored fields.
			if(jidFrom_prog!=null&&jidFrom_prog.equals(jidFrom)&&fileHash_prog!=null&&fileHash_prog.equals(fileHash)){
				// comeFrom picks the event: handleRecvFileProgress carries percent and a progress
				// text, handleFile carries the saved path of the original.
				if(comeFrom!=null&&comeFrom.equals("handleRecvFileProgress")){//progress
					int percent = intent.getIntExtra("percent",0);
					String progress = intent.getStringExtra("progress");
					handler.obtainMessage(SET_RECEIVEIMAGE_PROGRESS,new Object[]{percent,progress}).sendToTarget();
				}else if(comeFrom!=null&&comeFrom.equals("handleFile")){//大图返回了
					String orgImagePath_fromServer = intent.getStringExtra("orgImagePath_fromServer");
					System.out.println("imageBrowserUi..........."+orgImagePath_fromServer);
					handler.obtainMessage(RECEIVE_IMAGE_FROMSERVER,orgImagePath_fromServer).sendToTarget();
					
				}
			}
		}
	};
	
	private void regRecOrgImage(Context context){
		try {
			// Registration errors are printed, leaving the screen without progress or completion
			// updates.
			IntentFilter filter = new IntentFilter("receive_orgImage"); 
			MessagesReceiveService.registerAppReceiver(context, createRecOrgImage, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void unregRecOrgImage(Context context){
		context.unregisterReceiver(createRecOrgImage);
	}
	
}
