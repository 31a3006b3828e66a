package com.calvotec.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.domain.UpdateInfo;
import com.calvotec.android.storage.PublicDBPersistentHelper;
import com.calvotec.android.util.MyAutoUpdate;
import com.calvotec.android.util.NowVersion;
import com.calvotec.android.util.ResolveStr;

public class AboutWeiliaoUI extends BaseActivity{

	protected PublicDBPersistentHelper dbUpdateInfo;
	public TextView newVersion;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		dbUpdateInfo = new PublicDBPersistentHelper(this);
		// 显示返回
		findViewById(R.id.back_bt).setVisibility(View.VISIBLE);
		TextView title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getString(R.string.app_about_weiliao));
		
		NowVersion nv = new NowVersion(this);
		String nowVersionCode = nv.getCurrentVersion();
		// If getCurrentVersion returns null, both version TextViews keep their layout text.
		if(nowVersionCode != null){
			String version = getString(R.string.app_version_number);
			((TextView)findViewById(R.id.versoinnum)).setText(version+" "+nowVersionCode);
			((TextView)findViewById(R.id.versoinnum1)).setText(version+" "+nowVersionCode);
		}
		((TextView)findViewById(R.id.copyright)).setText(getString(R.string.app_copyright));
		((TextView)findViewById(R.id.copyright1)).setText(getString(R.string.app_copyright));
		// 发现新版本
		newVersion = (TextView)findViewById(R.id.version);
		UpdateInfo updateInfo = dbUpdateInfo.quryUpdateInfo();
		// Closed after the single read, so dbUpdateInfo is not used again in this screen.
		dbUpdateInfo.close();
		if (updateInfo != null) {

			// Rejoins the stored fields into one brace string, e.g. enforce true, version 2.1 and
			// url u give "{update: true,2.1,u}", for ResolveStr to parse.
			String verStr = "{update: " + updateInfo.getEnforce() + ","
					+ updateInfo.getVersion() + ","
					+ updateInfo.getUpdateUrl() + "}";

			ResolveStr ver = new ResolveStr(verStr, this);
			// This is the only place the banner is made visible.
			if (ver.isUpdateInfo()) {
				newVersion.setVisibility(View.VISIBLE);
				newVersion.setText(getString(R.string.app_upgrade_to)
						+ updateInfo.getVersion()
						+ getString(R.string.app_version));
				// Copied into final locals so the anonymous listener can capture them.
				final String url = updateInfo.getUpdateUrl();
				final String version = updateInfo.getVersion();
				newVersion.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MyAutoUpdate mt = new MyAutoUpdate(AboutWeiliaoUI.this,
								url, version);
						mt.check(AboutWeiliaoUI.this);
					}
				});
			}
		}
	}
	
	
}
