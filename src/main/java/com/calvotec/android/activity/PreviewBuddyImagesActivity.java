/*
 * Shows a swipeable full-screen gallery of photos for either the signed-in user or a contact,
 * chosen by comparing the "user_id" extra with the stored user's jid. onCreate builds one
 * ImageView in scrollLayout, one ProgressBar in frameLayout and one TextView in frameLayoutTV per
 * image, so child j in all three containers belongs to the same photo. Turning to a page asks
 * MessagesReceiveService.jni for the full-size photo, and broadcasts report progress and
 * completion back through myHandler, which finds the page by photo hash. For the user's own
 * photos, a button deletes a photo, with the result arriving as a broadcast that rebuilds the
 * screen, and another button makes a photo the avatar.
 */
package com.calvotec.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.domain.PhotoInfo;
import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.SPSetting;
import com.calvotec.android.util.PreviewScrollLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 预览聊天记录图片，修改头像
 */

public class PreviewBuddyImagesActivity extends Activity {

	private ImageView imageView = null; // 图片
	/**
	 * Pager holding one ImageView per image, in the same order as imagelist.
	 */
	private PreviewScrollLayout scrollLayout; // 滚动view
	private Button delectBtn; // 删除图片Button
	private Button avartBtn; // 设置头像Button

	private ProgressBar bar;
	/**
	 * Page to open first, from the "index" intent extra, default 0.
	 */
	private int index; // 当前图片的位置
	/**
	 * Jid whose photos are shown; equal to settingUserInfo.getJid() selects the own-photo mode.
	 */
	private String id; // id
	private String headviewUrl; // 头像

	private List<PhotoInfo> photoInfos = new ArrayList<PhotoInfo>();
	/**
	 * Contact mode only: holds the PhotoInfo for each entry of imagelist at the same position, so
	 * a page number or handler index maps straight to its photo.
	 */
	private List<PhotoInfo> shownPhotoInfos = new ArrayList<PhotoInfo>(); // 按展示顺序排列的联系人图片信息
	private UserInfo settingUserInfo; // 用户数据
	protected SPSetting setting;
	private FrameLayout frameLayout;
	private FrameLayout frameLayoutTV;

	/**
	 * When true, a contact is shown with only the head_url image, shownPhotoInfos stays empty, and
	 * page 0 gets special handling in the listener.
	 */
	private boolean oldBB = false; // 是否展示老版本的头像

	File[] files;
	private List<String> imagelist; // 图片路径的集合

	private final static int DOWNLOAD_BIGHOTO_PROGRESS_OTHER = 10002;
	private static final int DOWNLOAD_BIGHOTO_PROGRESS_ME = 1003;
	private static final int DELETEPHOTO_RESULT = 1004;
	private final static int DOWNLOAD_BIGPHOTO_SUCCED = 1000;
	private static final int DOWNLOAD_BIGPHOTO_ME_SUCCED = 10001;
	/**
	 * Indexed by page; set once a full-size request for the user's own photo at that page has been
	 * sent, so returning to the page does not request it again.
	 */
	private boolean TagOwnerDownPhoto[]; // 标记本人自己的照片是否已经请求下载大图
	/**
	 * Same per-page request marker for a contact's photos, but set only when getPhoto returns 0.
	 */
	private boolean TagOtherDownPhoto[]; // 标记别人的照片是否已经请求下载大图
	/**
	 * 10000 is the sentinel for "no deletion yet"; DelectPhotoSucced stores the page to show after
	 * a delete here before rebuilding.
	 */
	private int endPic = 10000; // 删除图片后要显示的位置
	private TextView progressTV; // 显示下载大图进度的TextView控件
	private int width;
	private int height;

	/**
	 * Builds the whole screen in order: read extras, attach the page listener and buttons, fill
	 * the three parallel containers, start the first page's download, register receivers, then set
	 * the content view. It is also re-run by deleteImage after a delete.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = LayoutInflater.from(this);
		View mainView = inflater.inflate(R.layout.preview_buddy_image, null);
		WindowManager manager = this.getWindowManager();
		Display display = manager.getDefaultDisplay();
		// Screen size becomes each ImageView's minimum size so every image fills a page.
		width = display.getWidth();
		height = display.getHeight();

		scrollLayout = (PreviewScrollLayout) mainView.findViewById(R.id.ScrollLayoutTest); // 滚动view
		delectBtn = (Button) mainView.findViewById(R.id.delect_pic);
		avartBtn = (Button) mainView.findViewById(R.id.preview_set_avart);
		frameLayout = (FrameLayout) mainView.findViewById(R.id.preview_buddy_frame);
		frameLayoutTV = (FrameLayout) mainView.findViewById(R.id.preview_frame_tv);
		setting = new SPSetting(this);
		settingUserInfo = setting.getUserInfo();
		// user_id, index and head_url come from the launching intent; oldbn selects the
		// single-head-image mode.
		id = getIntent().getStringExtra("user_id");
		index = getIntent().getIntExtra("index", 0);
		headviewUrl = getIntent().getStringExtra("head_url");
		oldBB = getIntent().getExtras().getBoolean("oldbn");
		imagelist = new ArrayList<String>();
		shownPhotoInfos = new ArrayList<PhotoInfo>();

		// 删除图片后重新创建时显示删除位置附近的图片，否则显示传入的位置
		if (endPic != 10000) {
			// Both branches pass endPic unchanged. Example: deleting page 2 when the pager has 4
			// children leaves endPic 2; deleting page 3 of 4 gives endPic 2, the new last page.
			if (endPic == 1) {
				scrollLayout.setCurrentScreen(endPic);
			} else {
				scrollLayout.setCurrentScreen(endPic);
			}
		} else {
			scrollLayout.setCurrentScreen(index);
		}

		/*
		 * 滚动监听，下载大图，图片展示
		 */
		scrollLayout.setPageListener(new PreviewScrollLayout.PageListener() { // 图片切换监听

					// Reads the page from scrollLayout.getCurrentScreen() rather than the
					// argument. It shows only the current page's ProgressBar and TextView and
					// starts at most one full-size download per page.
					@Override
					public void page(int page) {
						// 联系人的处理
						if (!id.equals(settingUserInfo.getJid())) {

							// In head-image mode shownPhotoInfos is empty, so page 0 only hides
							// its bar and never looks up a PhotoInfo.
							if (oldBB && scrollLayout.getCurrentScreen() == 0) // 展示老版本头像
							{
								bar = (ProgressBar) frameLayout.getChildAt(0);
								bar.setVisibility(View.INVISIBLE);
							} else {
								// Valid because shownPhotoInfos was built in step with imagelist,
								// so page n maps to entry n.
								PhotoInfo photoInfo = shownPhotoInfos.get(scrollLayout.getCurrentScreen()); // 获取的是当前需要展示图片的详细信息
								if (photoInfo.getBigLocalPath() == null) { // 当前图片的大图路径为空
									if (TagOtherDownPhoto[scrollLayout.getCurrentScreen()] == false) {
										for (int i = 0; i < frameLayout.getChildCount(); i++) {
											bar = (ProgressBar) frameLayout.getChildAt(i);
											if (i == scrollLayout.getCurrentScreen()) { // 展示当前view的加载大头像，其他都不显示进度
												bar.setVisibility(View.VISIBLE);
											} else {
												bar.setVisibility(View.INVISIBLE);
											}
										}
										// getSize() must hold a decimal integer, or parseInt
										// throws; the contact's jid is passed as it is, while the
										// own-photo branch appends "@" and the server name.
										int error = MessagesReceiveService.jni.getPhoto(id, photoInfo.getHash(), Integer.parseInt(photoInfo.getSize()), false); // 开始下载大头像
										// A non-zero return leaves the flag false, so the next
										// visit to this page tries again.
										if (error == 0)
											TagOtherDownPhoto[scrollLayout.getCurrentScreen()] = true; // 标记已经下载了当前的大头像文件
									}
								} else { // 大头像已经存在重新加载不显示进度
									for (int i = 0; i < frameLayout.getChildCount(); i++) {
										bar = (ProgressBar) frameLayout.getChildAt(i);
										bar.setVisibility(View.INVISIBLE);
									}
								}
							}
							// Only the current page's progress text is visible, so updates for
							// other pages stay hidden.
							for (int i = 0; i < frameLayoutTV.getChildCount(); i++) // 显示下载大图进度的TextView控件
							{
								progressTV = (TextView) frameLayoutTV.getChildAt(i);
								if (i == scrollLayout.getCurrentScreen())
									progressTV.setVisibility(View.VISIBLE);
								else
									progressTV.setVisibility(View.INVISIBLE);
							}
						} else // 自己的处理
						{
							// Index comes from the database photo list, not imagelist, so page n
							// is assumed to be database photo n.
							if (MessagesReceiveService.dbHelpler.getPhotos().size() < scrollLayout.getCurrentScreen()) {
								;
							} else {
								PhotoInfo photoInfo = MessagesReceiveService.dbHelpler.getPhotos().get(scrollLayout.getCurrentScreen());

								if (photoInfo == null)
									return;
								// Own photos count as missing when the full-size path is null or
								// empty.
								if (photoInfo.getBigLocalPath() == null || photoInfo.getBigLocalPath().equals("")) { // 大头像不存在下载大头像
									if (TagOwnerDownPhoto[scrollLayout.getCurrentScreen()] == false) {
										for (int i = 0; i < frameLayout.getChildCount(); i++) {
											bar = (ProgressBar) frameLayout.getChildAt(i);
											if (i == scrollLayout.getCurrentScreen()) { // 展示当前view加载大头像，其他的都不显示
												bar.setVisibility(View.VISIBLE);
											} else {
												bar.setVisibility(View.INVISIBLE);
											}
										}

										MessagesReceiveService.jni.getPhoto(id + "@" + MessagesReceiveService.getserverName(), photoInfo.getHash(), Integer.parseInt(photoInfo.getSize()), false);
										// Marked whatever getPhoto returns, so a failed request is
										// not retried from this listener.
										TagOwnerDownPhoto[scrollLayout.getCurrentScreen()] = true;
									}
								} else { // 大头像已经存在重新加载不显示进度
									for (int i = 0; i < frameLayout.getChildCount(); i++) {
										bar = (ProgressBar) frameLayout.getChildAt(i);
										bar.setVisibility(View.INVISIBLE);
									}
								}
								for (int i = 0; i < frameLayoutTV.getChildCount(); i++) { // 展示下载大图的进度TextView控件
									progressTV = (TextView) frameLayoutTV.getChildAt(i);
									if (i == scrollLayout.getCurrentScreen())
										progressTV.setVisibility(View.VISIBLE);
									else
										progressTV.setVisibility(View.INVISIBLE);
								}
							}
						}
					}

				});
		// Wires the delete and set-avatar buttons; both are only visible in own-photo mode.
		Action(); // 点击事件
		// user自己的处理
		if (id.equals(settingUserInfo.getJid())) {
			// 获取所有图片的路径
			for (int i = 0; i < MessagesReceiveService.dbHelpler.getPhotos().size(); i++) {
				// Chooses, for each stored photo, the full-size path if known, else the thumbnail
				// path; a thumbnail stored as the text "null" drops the photo from the gallery.
				PhotoInfo photoInfo1 = new PhotoInfo();
				photoInfo1 = MessagesReceiveService.dbHelpler.getPhotos().get(i);
				if (MessagesReceiveService.dbHelpler.getPhotos().get(i).getBigLocalPath() == null || MessagesReceiveService.dbHelpler.getPhotos().get(i).getBigLocalPath().equals("null") || photoInfo1.getBigLocalPath().equals("")) {
					if (!MessagesReceiveService.dbHelpler.getPhotos().get(i).getLocalPath().equals("null")) {
						imagelist.add(MessagesReceiveService.dbHelpler.getPhotos().get(i).getLocalPath());
					}
				} else {
					imagelist.add(MessagesReceiveService.dbHelpler.getPhotos().get(i).getBigLocalPath());
				}
			}
			// 初始化标记本人自己的图片是否已经发出请求下载大图
			TagOwnerDownPhoto = new boolean[imagelist.size()];
			// Sized to imagelist, one flag per page, all starting false.
			for (int m = 0; m < TagOwnerDownPhoto.length; m++) {
				TagOwnerDownPhoto[m] = false;
			}

			// 将图片加入list并设置显示进度Bar
			for (int i = 0; i < imagelist.size(); i++) {
				imageView = new ImageView(PreviewBuddyImagesActivity.this);
				// decodeFile returns null for a missing or unreadable file, which leaves the page
				// blank until the full-size image arrives.
				imageView.setImageBitmap(BitmapFactory.decodeFile(imagelist.get(i))); // 获取图片
				imageView.setMinimumWidth(width);
				imageView.setMinimumHeight(height);
				scrollLayout.addView(imageView);
				// Fixed pixel margins and padding place the spinner and text over the middle of
				// the image; they do not scale with screen density.
				LinearLayout.LayoutParams LP_WW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				LP_WW.setMargins(200, 100, 100, 200);

				bar = new ProgressBar(PreviewBuddyImagesActivity.this);
				bar.setLayoutParams(LP_WW);
				bar.setPadding(130, 220, 0, 0);
				bar.setVisibility(View.INVISIBLE);
				frameLayout.addView(bar);
				LinearLayout.LayoutParams LP_Progress = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				LP_Progress.setMargins(200, 100, 100, 200);
				progressTV = new TextView(PreviewBuddyImagesActivity.this);
				progressTV.setLayoutParams(LP_Progress);
				progressTV.setPadding(180, 235, 0, 0);
				progressTV.setTextSize(18);
				progressTV.setVisibility(View.INVISIBLE);
				frameLayoutTV.addView(progressTV);
			}
		} else { // 联系人的处理
			// Contacts' photos cannot be deleted or made the avatar here.
			this.delectBtn.setVisibility(View.GONE);
			this.avartBtn.setVisibility(View.GONE);

			photoInfos = MessagesReceiveService.dbHelpler.getWLPhotos(id);
			if (oldBB) { // 老版本头像
				// Head-image mode shows just this one path.
				imagelist.add(headviewUrl);
			} else {
				for (int i = 0; i < photoInfos.size(); i++) {
					// Photos whose avatar value is "false" are appended; all others are inserted
					// at the front, so avatar photos come first.
					if (photoInfos.get(i).getAvatarValue().equals("false")) {
						if (photoInfos.get(i).getBigLocalPath() != null)
							imagelist.add(photoInfos.get(i).getBigLocalPath());
						else {
							if (!photoInfos.get(i).getLocalPath().equals("null")) {
								imagelist.add(photoInfos.get(i).getLocalPath());
							}
						}
						// Adds the PhotoInfo only when imagelist actually grew. Example: with 3
						// images and 3 infos, a photo whose thumbnail path is "null" adds no path,
						// sizes stay 3 and 3, and no info is added.
						if (imagelist.size() > shownPhotoInfos.size())
							shownPhotoInfos.add(photoInfos.get(i));
					} else {
						if (photoInfos.get(i).getBigLocalPath() != null)
							imagelist.add(0, photoInfos.get(i).getBigLocalPath());
						else {
							if (!photoInfos.get(i).getLocalPath().equals("null")) {
								imagelist.add(0, photoInfos.get(i).getLocalPath());
							}
						}
						// Front insert mirrors the imagelist.add(0, …) above to keep both lists
						// aligned.
						if (imagelist.size() > shownPhotoInfos.size())
							shownPhotoInfos.add(0, photoInfos.get(i));
					}
				}
			}
			// 初始化标记别人照片是否已经发出请求下载大图
			TagOtherDownPhoto = new boolean[imagelist.size()];
			// One request flag per contact page, all starting false.
			for (int m = 0; m < TagOtherDownPhoto.length; m++) {
				TagOtherDownPhoto[m] = false;
			}

			// Same three parallel children as in own-photo mode, with white progress text.
			for (int i = 0; i < imagelist.size(); i++) {
				imageView = new ImageView(PreviewBuddyImagesActivity.this);
				imageView.setImageBitmap(BitmapFactory.decodeFile(imagelist.get(i)));
				imageView.setMinimumHeight(height);
				imageView.setMinimumWidth(width);
				scrollLayout.addView(imageView);
				LinearLayout.LayoutParams LP_WW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				LP_WW.setMargins(200, 100, 100, 200);
				bar = new ProgressBar(PreviewBuddyImagesActivity.this);
				bar.setLayoutParams(LP_WW);
				bar.setPadding(130, 220, 0, 0);
				bar.setVisibility(View.INVISIBLE);
				frameLayout.addView(bar);
				LinearLayout.LayoutParams LP_Progress = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				LP_Progress.setMargins(220, 100, 100, 200);
				progressTV = new TextView(PreviewBuddyImagesActivity.this);
				progressTV.setLayoutParams(LP_Progress);
				progressTV.setPadding(180, 235, 0, 0);
				progressTV.setTextColor(Color.WHITE);
				progressTV.setTextSize(18);
				progressTV.setVisibility(View.INVISIBLE);
				frameLayoutTV.addView(progressTV);
			}
		}
		/*
		 * 每个图片的视图OnCreate时候处理滚动
		 */
		if (!oldBB) {
			// Starts loading the first page, since the page listener only fires on scrolling.
			if (!id.equals(settingUserInfo.getJid())) { // 联系人的处理
				// Guards against an index beyond the photos actually shown.
				if (index < shownPhotoInfos.size()) {
				PhotoInfo photoInfo = shownPhotoInfos.get(index); // 获取的是当前需要展示图片的详细信息
				if (photoInfo.getBigLocalPath() == null || photoInfo.getBigLocalPath().equals("")) {
					for (int i = 0; i < frameLayout.getChildCount(); i++) {
						bar = (ProgressBar) frameLayout.getChildAt(i);
						if (i == index) { // 展示当前view的加载大头像，其他都不显示进度
							bar.setVisibility(View.VISIBLE);
						} else {
							bar.setVisibility(View.INVISIBLE);
						}
					}
					// Unlike the listener, this request does not set TagOtherDownPhoto, so
					// scrolling back to this page can send it again.
					MessagesReceiveService.jni.getPhoto(id, photoInfo.getHash(), Integer.parseInt(photoInfo.getSize()), false); // 下载大头像文件
				} else { // 大图已经存在重新加载不显示进度
					for (int i = 0; i < frameLayout.getChildCount(); i++) {
						bar = (ProgressBar) frameLayout.getChildAt(i);
						bar.setVisibility(View.INVISIBLE);
					}
				}
				// getChildAt returns null for an out-of-range index, hence the check.
				progressTV = (TextView) frameLayoutTV.getChildAt(index);
				if (progressTV != null)
					progressTV.setVisibility(View.VISIBLE);
				}
			} else { // 用户自己的处理
				if (MessagesReceiveService.dbHelpler.getPhotos().size() > index) {
					PhotoInfo photoInfo = MessagesReceiveService.dbHelpler.getPhotos().get(index);

					// Returning here also skips the receiver registration and setContentView
					// below.
					if (photoInfo == null)
						return;
					if (photoInfo.getBigLocalPath() == null) { // 大头像文件不存在下载大头像文件
						for (int i = 0; i < frameLayout.getChildCount(); i++) {
							bar = (ProgressBar) frameLayout.getChildAt(i);
							if (i == index) { // 展示当前view的加载大头像，其他加载都不展示进度
								bar.setVisibility(View.VISIBLE);
							} else {
								bar.setVisibility(View.INVISIBLE);
							}
						}
						// Own-photo requests use the jid formed as id + "@" + server name,
						// matching how the receivers recognise own photos.
						MessagesReceiveService.jni.getPhoto(id + "@" + MessagesReceiveService.getserverName(), photoInfo.getHash(), Integer.parseInt(photoInfo.getSize()), false);
					} else { // 大图已经存在，重新加载不显示进度
						for (int i = 0; i < frameLayout.getChildCount(); i++) {
							bar = (ProgressBar) frameLayout.getChildAt(i);
							bar.setVisibility(View.INVISIBLE);
						}
					}
					progressTV = (TextView) frameLayoutTV.getChildAt(index);
					progressTV.setVisibility(View.VISIBLE);
				}
			}
		}
		/*
		 * 注册广播
		 */
		registerDeletePhoto(PreviewBuddyImagesActivity.this); // 删除图片结果广播
		// Every receiver registered here is unregistered in onDestroy.
		registerDownLoadPhotoSucced(PreviewBuddyImagesActivity.this); // 下载图片成功广播
		registerUploadingPhotoProgress(PreviewBuddyImagesActivity.this); // 下载图片进度广播

		// Called last, after all child views exist.
		setContentView(mainView);
	}

	/**
	 * Attaches click handlers; the delete result is not handled here but arrives later in
	 * DelectPhotoSucced.
	 */
	private void Action() {
		delectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(PreviewBuddyImagesActivity.this).setTitle(getString(R.string.photo_delect)).setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() { // 删除图片弹出提示对话框
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Acts only when the current page is within the stored list and
								// its photo has a non-empty hash.
								if (MessagesReceiveService.dbHelpler.getPhotos().size() > scrollLayout.getCurrentScreen() && MessagesReceiveService.dbHelpler.getPhotos().get(scrollLayout.getCurrentScreen()) != null && MessagesReceiveService.dbHelpler.getPhotos().get(scrollLayout.getCurrentScreen()).getHash() != null && !MessagesReceiveService.dbHelpler.getPhotos().get(scrollLayout.getCurrentScreen()).getHash().equals("")) {
									// 图片有效的处理
									String fileHash = MessagesReceiveService.dbHelpler.getPhotos().get(scrollLayout.getCurrentScreen()).getHash();
									int delectStore = MessagesReceiveService.jni.deletePhoto(fileHash);
									if (delectStore != 0) {
										// Return code 12 also calls loginServer before the
										// network-error toast; any other non-zero code only shows
										// the toast.
										if (delectStore == 12) {
											MessagesReceiveService.loginServer(PreviewBuddyImagesActivity.this,false);
										}
										Toast.makeText(PreviewBuddyImagesActivity.this, getString(R.string.app_network_anomaly), Toast.LENGTH_SHORT).show();
									}
								}
							}
						}).setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() { // 取消
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();

			}
		});
		// Swaps the current photo with position 0, stores the new order and sends the new avatar
		// to the server.
		avartBtn.setOnClickListener(new View.OnClickListener() { // 点击设置头像按钮

					@Override
					public void onClick(View v) {
						List<PhotoInfo> photoInfos = MessagesReceiveService.dbHelpler.getPhotos();
						PhotoInfo infoAvatar_Another = photoInfos.get(0); // infoAvatar_Another为一个临时存储当前头像信息的PhotoInfo临时对象
						PhotoInfo infoImage = photoInfos.get(scrollLayout.getCurrentScreen());

						// Example with [A,B,C] on page 2: remove(0) gives [B,C], add(0,C) gives
						// [C,B,C], remove(2) gives [C,B], add(2,A) gives [C,B,A]. On page 0 the
						// list ends unchanged.
						photoInfos.remove(0); // 将之前的头像删除，将index位置的信息放到第0位（头像的位置）
						photoInfos.add(0, infoImage);
						photoInfos.remove(scrollLayout.getCurrentScreen()); // 将之前为头像的信息存到index位置
						photoInfos.add(scrollLayout.getCurrentScreen(), infoAvatar_Another);

						// The stored photos are replaced by the reordered list.
						MessagesReceiveService.dbHelpler.deletePhotoByHash();
						MessagesReceiveService.dbHelpler.savePhotoInfo(photoInfos);
						new UserInfo();
						// ui is the same object as settingUserInfo, so the avatar fields set below
						// also change the cached user.
						UserInfo ui = settingUserInfo;
						ui.setAvatarHash(infoImage.getHash());
						ui.setAvatar(infoImage.getLocalPath());
						ui.setBigAvatarPath(infoImage.getBigLocalPath());
						int setStore = MessagesReceiveService.jni.setUserinfo(ui);
						final UserInfo saveUserInfo = ui;
						if (setStore != 0) {
							if (setStore == 12) {
								MessagesReceiveService.loginServer(PreviewBuddyImagesActivity.this,false);
							}
							Toast.makeText(PreviewBuddyImagesActivity.this, getString(R.string.set_avart_failed), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(PreviewBuddyImagesActivity.this, getString(R.string.set_avart_succed), Toast.LENGTH_SHORT).show();
							// Saves the user data on a background thread and marks that a nickname
							// exists when it is non-empty.
							Thread th = new Thread() {
								public void run() {
									setting.saveInfoIfNotNull(saveUserInfo);
									if (saveUserInfo.getNickname() != null && !saveUserInfo.getNickname().equals("")) {
										MessagesReceiveService.havaNickName = true;
									}
								};
							};
							th.start();

							finish();

							// Set after finish() so the user-info screen refreshes when it comes
							// back.
							userInfoSetUI.TAG_REFRESH = true;
						}
					}
				});
	}

	/**
	 * Releases the three receivers registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		unregisterDeletePhoto(PreviewBuddyImagesActivity.this);
		unregisterDownLoadPhotoSucced(PreviewBuddyImagesActivity.this);
		unregisterUpLoadingPhotoProgress(PreviewBuddyImagesActivity.this);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Rebuilds the screen by re-running onCreate; the page to show comes from the endPic field,
	 * set by the caller before this call.
	 */
	private void deleteImage(int endPic) {
		Bundle bundle = new Bundle();
		this.onCreate(bundle);
	}

	// 处理返回事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press sets the refresh flag; the superclass then handles the key as
		// usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			userInfoSetUI.TAG_REFRESH = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * 删除图片
	 */
	private BroadcastReceiver DelectPhotoSucced = new BroadcastReceiver() { // 删除图片成功消息

		// A missing "error" extra defaults to 1, so only an explicit 0 counts as success.
		@Override
		public void onReceive(Context context, Intent intent) {
			String fileHash = intent.getStringExtra("fileHash");
			int error = intent.getIntExtra("error", 1);
			if (error == 0) {
				Toast.makeText(PreviewBuddyImagesActivity.this, getString(R.string.delect_pic_succ), Toast.LENGTH_SHORT).show();
				// Deleting the current avatar also clears the stored avatar path before the
				// database row is removed.
				if (!fileHash.equals(settingUserInfo.getAvatarHash())) {
					MessagesReceiveService.dbHelpler.deletePhotoByHash(fileHash); // 从数据库中删除对应hash的图片信息（数据库中的）
				} else {
					settingUserInfo.setAvatar("");
					setting.saveInfoIfNotNull(settingUserInfo);
					MessagesReceiveService.dbHelpler.deletePhotoByHash(fileHash);
				}
				if (id.equals(settingUserInfo.getJid())) {
					// Deleting the user's last photo closes the screen.
					if (MessagesReceiveService.dbHelpler.getPhotos().size() == 0) {
						userInfoSetUI.TAG_REFRESH = true;
						PreviewBuddyImagesActivity.this.finish();
					}
				}
				// Keeps the same page if one follows the deleted page, otherwise steps back one.
				if (scrollLayout.getChildCount() > scrollLayout.getCurrentScreen() + 1) {
					endPic = scrollLayout.getCurrentScreen();
				} else {
					endPic = scrollLayout.getCurrentScreen() - 1;
				}
				deleteImage(endPic);
			}
		}
	};

	/**
	 * Created on the main thread, so its messages run there and can update views posted from
	 * broadcasts. It finds the page by comparing hashes: database photo order for own photos,
	 * shownPhotoInfos for a contact.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_BIGPHOTO_ME_SUCCED: // 我自己的大头像下载成功
				PhotoInfo myPhotoInfo = (PhotoInfo) msg.obj;
				for (int j = 0; j < MessagesReceiveService.dbHelpler.getPhotos().size(); j++) {
					if (myPhotoInfo.getHash().equals(MessagesReceiveService.dbHelpler.getPhotos().get(j).getHash())) {
						ImageView photoIV = (ImageView) scrollLayout.getChildAt(j);
						if (photoIV != null) {
							// Swaps the thumbnail for the downloaded full-size image and hides
							// that page's spinner.
							photoIV.setImageBitmap(BitmapFactory.decodeFile(myPhotoInfo.getBigLocalPath()));
							bar = (ProgressBar) frameLayout.getChildAt(j);
							bar.setVisibility(View.INVISIBLE);
						}
					}
				}
				break;
			case DOWNLOAD_BIGPHOTO_SUCCED: // 别人的大头像下载成功
				PhotoInfo photoInfo = (PhotoInfo) msg.obj;
				// In head-image mode shownPhotoInfos is empty, so no page matches.
				for (int j = 0; j < shownPhotoInfos.size(); j++) {
					if (photoInfo.getHash().equals(shownPhotoInfos.get(j).getHash())) {
						ImageView photoIV = (ImageView) scrollLayout.getChildAt(j);
						if (photoIV != null) {
							photoIV.setImageBitmap(BitmapFactory.decodeFile(photoInfo.getBigLocalPath()));
							bar = (ProgressBar) frameLayout.getChildAt(j);
							bar.setVisibility(View.INVISIBLE);
						}
					}
				}
				break;
			case DOWNLOAD_BIGHOTO_PROGRESS_OTHER: // 别人大头像的下载进度
				PhotoInfo photoInfo_Pro = (PhotoInfo) msg.obj;
				for (int j = 0; j < shownPhotoInfos.size(); j++) {
					if (photoInfo_Pro.getHash().equals(shownPhotoInfos.get(j).getHash())) {
						TextView tv = (TextView) frameLayoutTV.getChildAt(j);
						if (tv != null) {
							tv.setText(photoInfo_Pro.getDownLoadProgress());
							// The text is cleared once progress reads exactly "100%".
							if (photoInfo_Pro.getDownLoadProgress().equals("100%")) {
								tv.setText("");
							}
						}
					}
				}
				break;
			case DOWNLOAD_BIGHOTO_PROGRESS_ME: // 我自己大头像的下载进度
				PhotoInfo photoInfo_Pro_me = (PhotoInfo) msg.obj;
				for (int j = 0; j < MessagesReceiveService.dbHelpler.getPhotos().size(); j++) {
					if (photoInfo_Pro_me.getHash().equals(MessagesReceiveService.dbHelpler.getPhotos().get(j).getHash())) {
						TextView tv = (TextView) frameLayoutTV.getChildAt(j);
						if (tv != null) {
							tv.setText(photoInfo_Pro_me.getDownLoadProgress());
							if (photoInfo_Pro_me.getDownLoadProgress().equals("100%")) {
								tv.setText("");
							}
						}
					}
				}
				break;
			default:
				break;
			}

		}
	};

	/*
	 * 下载照片成功的广播
	 */
	private BroadcastReceiver DownloadPhotoSucced = new BroadcastReceiver() { // 下载大图成功

		// Wraps the full-size path and hash in a PhotoInfo and sends it to myHandler. It picks the
		// own or contact case by comparing the sender jid with the user's jid + '@' + server name.
		@Override
		public void onReceive(Context arg0, Intent intent) {
			PhotoInfo downloadPhotoInfo = new PhotoInfo();
			String bigphotoPath = intent.getStringExtra("localpath");
			String bigPhotoHash = intent.getStringExtra("photohash");
			String jid = intent.getStringExtra("jid");
			downloadPhotoInfo.setBigLocalPath(bigphotoPath);
			downloadPhotoInfo.setHash(bigPhotoHash);
			if (!jid.equals(settingUserInfo.getJid() + '@' + MessagesReceiveService.getserverName())) {
				myHandler.obtainMessage(DOWNLOAD_BIGPHOTO_SUCCED, downloadPhotoInfo).sendToTarget();
			} else {
				myHandler.obtainMessage(DOWNLOAD_BIGPHOTO_ME_SUCCED, downloadPhotoInfo).sendToTarget();
			}
		}
	};
	/*
	 * 照片下载进度的广播
	 */
	private BroadcastReceiver ReloadingPhotoProgress = new BroadcastReceiver() { // 下载照片的进度

		// Same routing as DownloadPhotoSucced, but carries the progress text instead of a path.
		@Override
		public void onReceive(Context context, Intent intent) {
			PhotoInfo placeholdPhotoInfo = new PhotoInfo();
			String progress = intent.getStringExtra("progress");
			String hash = intent.getStringExtra("hash");
			String jid = intent.getStringExtra("jid");
			placeholdPhotoInfo.setDownLoadProgress(progress);
			placeholdPhotoInfo.setHash(hash);
			if (!jid.equals(settingUserInfo.getJid() + '@' + MessagesReceiveService.getserverName())) {
				myHandler.obtainMessage(DOWNLOAD_BIGHOTO_PROGRESS_OTHER, placeholdPhotoInfo).sendToTarget();
			} else {
				myHandler.obtainMessage(DOWNLOAD_BIGHOTO_PROGRESS_ME, placeholdPhotoInfo).sendToTarget();
			}
		}

	};

	/**
	 * Registered through MessagesReceiveService.registerAppReceiver, yet released in onDestroy
	 * with the context's own unregisterReceiver.
	 */
	private void registerDeletePhoto(Context context) { // 注册删除成功的消息
		IntentFilter mFilter = new IntentFilter("com.blazevedio.delete_photo"); // register broadcast
		MessagesReceiveService.registerAppReceiver(context, DelectPhotoSucced, mFilter);
	}

	private void unregisterDeletePhoto(Context context) {
		context.unregisterReceiver(DelectPhotoSucced);
	}

	/**
	 * Listens for completed full-size downloads handled by DownloadPhotoSucced.
	 */
	private void registerDownLoadPhotoSucced(Context context) { // 注册下载大图成功的消息
		IntentFilter filter = new IntentFilter("com.blaze.receiverPhotosucced");
		MessagesReceiveService.registerAppReceiver(context, DownloadPhotoSucced, filter);
	}

	private void unregisterDownLoadPhotoSucced(Context context) { // 注销下载大图的消息
		context.unregisterReceiver(DownloadPhotoSucced);
	}

	/**
	 * Listens for download progress reports handled by ReloadingPhotoProgress.
	 */
	private void registerUploadingPhotoProgress(Context context) { // 注册下载照片进度广播
		IntentFilter filter = new IntentFilter("com.blazevedio.receiver_progress");
		MessagesReceiveService.registerAppReceiver(context, ReloadingPhotoProgress, filter);
	}

	private void unregisterUpLoadingPhotoProgress(Context context) { // 注销下载照片进度广播
		context.unregisterReceiver(ReloadingPhotoProgress);
	}

}
