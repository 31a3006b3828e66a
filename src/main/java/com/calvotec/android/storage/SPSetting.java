/*
 * Stores the app's settings in one private SharedPreferences file named by SETTING_NAME. These
 * include the user's profile fields, a service-started flag, the current chat contact,
 * notification switches, a degree value, download progress, lookout filter values and activation
 * data. Each setter opens an Editor, puts its keys and calls commit, so the write reaches disk
 * before it returns. Each getter reads the same key string with its own default, so renaming a key
 * on one side breaks the pair. Getters that check share fall back to defaults when built with a
 * null Context; setters and unchecked getters need a non-null one.
 */
package com.calvotec.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.domain.activateEntity;

/**
 * 使用SharedPreferences保存一些框架中运行(开启服务、用户信息)的信息
 * 
 */
public class SPSetting {

  /**
   * Null only when the constructor got a null Context, in which case every method that checks it
   * returns its default instead of reading.
   */
  private SharedPreferences share = null;

  private final static String SETTING_NAME = "CALVOTEC";
  /**
   * Returned by getDegree when no "degree" key has been written yet or when share is null.
   */
  private final static int DEFAULT_DEGREE = 1;

  private static final String TAG = "SPSetting";

  public SPSetting(Context context) {
    if (context != null) {
      // Every instance opening this same name within the app gets the same stored values, so a
      // write through one SPSetting is visible to another.
      share = context.getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);
    }
  }

  /**
   * 这里用UserInfo对象保存用户信息，从SharedPreferences中获得
   * 
   * @return
   */
  public UserInfo getUserInfo() {
    // Stays null when share is null, so callers must handle a null result; otherwise a UserInfo is
    // returned with null in each field whose key was never written.
    UserInfo userInfo = null;
    if (share != null) {
      // These key strings must match those written by saveInfo and saveInfoIfNotNull; "username"
      // holds the jid value.
      String jid = share.getString("username", null);
      String password = share.getString("password", null);
      String address = share.getString("address", null);
      String avatar = share.getString("avatar", null);

      String email = share.getString("email", null);
      String nickName = share.getString("nickname", null);
      String organization = share.getString("organization", null);
      String sex = share.getString("sex", null);
      String signature = share.getString("signature", null);

      String province = share.getString("province", null);
      String age = share.getString("age", null);
      String city = share.getString("city", null);
      String secrecy = share.getString("secrecy", null);
      String localchat = share.getString("localchat", null);
      String avatarhash = share.getString("avatarhash", null);
      userInfo = new UserInfo();
      userInfo.setJid(jid);
      userInfo.setPassword(password);
      userInfo.setAddress(address);
      userInfo.setAvatar(avatar);
      userInfo.setEmail(email);
      userInfo.setNickname(nickName);
      userInfo.setOrganization(organization);
      userInfo.setSex(sex);
      userInfo.setSignature(signature);

      userInfo.setProvince(province);
      userInfo.setAge(age);
      userInfo.setCity(city);
      userInfo.setSecrecy(secrecy);
      userInfo.setLocalChatName(localchat);
      userInfo.setAddress(address);
      userInfo.setAvatarHash(avatarhash);
    }
    return userInfo;
  }

  public void saveInfo(UserInfo info) {
    if (share != null) {
      // Writes every field, nulls included; putString with a null value removes that key, so a
      // later getUserInfo reads null for it.
      Editor editor = share.edit();
      editor.putString("username", info.getJid());
      editor.putString("password", info.getPassword());
      editor.putString("nickname", info.getNickname());
      Log.i(TAG, "NickName:" + info.getNickname());
      editor.putString("avatar", info.getAvatar());
      editor.putString("address", info.getAddress());
      editor.putString("email", info.getEmail());
      editor.putString("sex", info.getSex());
      editor.putString("signature", info.getSignature());
      editor.putString("province", info.getProvince());
      editor.putString("age", info.getAge());
      editor.putString("city", info.getCity());
      editor.putString("secrecy", info.getSecrecy());

      Log.i(TAG, "email:" + info.getNickname());
      editor.putString("organization", info.getOrganization());
      // No "avatarhash" is written here, so a hash stored by saveInfoIfNotNull survives both
      // saveInfo and clearUserInfo.
      editor.putString("localchat", info.getLocalChatName());

      // commit writes synchronously, so the values are on disk before this method returns.
      editor.commit();
    }
  }

  /**
   * 这里用UserInfo对象保存用户信息，只保存不为空的项
   */
  public void saveInfoIfNotNull(UserInfo info) {
    // Unlike saveInfo, a null field leaves the stored value unchanged, so a partial UserInfo is
    // merged into what is stored; a null info writes nothing.
    if (share != null && info != null) {
      Editor editor = share.edit();
      if (info.getJid() != null) {
        String jid = info.getJid();
        // Only the part before the first "@" is stored, so "user@server/res" is saved as "user".
        if (jid != null && jid.contains("@")) {
          jid = jid.substring(0, jid.indexOf("@"));
        }
        editor.putString("username", jid);
      }
      if (info.getPassword() != null) {
        editor.putString("password", info.getPassword());
      }
      if (info.getNickname() != null) {
        editor.putString("nickname", info.getNickname());
      }
      if (info.getAvatar() != null) {
        editor.putString("avatar", info.getAvatar());
      }
      if (info.getAddress() != null) {
        editor.putString("address", info.getAddress());
      }
      if (info.getEmail() != null) {
        editor.putString("email", info.getEmail());

      }
      if (info.getSignature() != null) {
        editor.putString("signature", info.getSignature());
      }
      if (info.getSex() != null) {
        editor.putString("sex", info.getSex());
      }
      if (info.getAge() != null) {
        editor.putString("age", info.getAge());
      }
      if (info.getCity() != null) {
        editor.putString("city", info.getCity());
      }
      if (info.getProvince() != null) {
        editor.putString("province", info.getProvince());
      }
      if (info.getSecrecy() != null) {
        editor.putString("secrecy", info.getSecrecy());
      }
      if (info.getOrganization() != null) {
        editor.putString("organization", info.getOrganization());
      }
      if (info.getLocalChatName() != null) {
        editor.putString("localchat", info.getLocalChatName());
      }
      // avatarhash is written on every call: a null hash does not keep the old value but is
      // replaced by a fixed string, so getUserInfo then never reads null for it.
      if (info.getAvatarHash() != null) {
        editor.putString("avatarhash", info.getAvatarHash());
      } else {
        editor.putString("avatarhash", "1.1.2versonavatarhash");
      }

      editor.commit();
    }
  }

  public void clearUserInfo() {
    if (share != null) {
      // Saves whatever a fresh UserInfo holds; fields that are null there remove their keys, while
      // avatarhash and the non-profile settings in the file are kept.
      saveInfo(new UserInfo());
    }
  }

  /**
   * 检查一个变量防止多次启动服务，此变量可以在服务开启代码前被检查
   * 
   * @return
   */
  public synchronized boolean isMessageServerStart() {
    // Reads false until saveMessageServerState(true) has been committed, since false is the
    // default for a missing key.
    return share.getBoolean("SERVER_START", false);

  }

  /**
   * 保存服务是否启动
   */
  public synchronized void saveMessageServerState(boolean isStart) {
    Editor editor = share.edit();
    editor.putBoolean("SERVER_START", isStart);
    editor.commit();
  }

  /**
   * save current chatting entity
   */
  public synchronized void saveCurrentEntity(String receiveUser) {
    // Passing null removes the "CURRENT_CONTACT" key, so getCurrentEntity then returns null.
    Editor edit = share.edit();
    edit.putString("CURRENT_CONTACT", receiveUser);
    edit.commit();
  }

  /**
   * 获得当前聊天对象
   */
  public synchronized String getCurrentEntity() {
    if (share != null) {
      return share.getString("CURRENT_CONTACT", null);
    }
    return null;
  }

  /**
   * 保存当前聊天对象的标志
   */
  public synchronized void saveTagCurrentEntity(Boolean tag) {
    // putBoolean takes a primitive, so the Boolean is unboxed here and a null tag throws
    // NullPointerException.
    Editor edit = share.edit();
    edit.putBoolean("CURRENT_CONTACT_tag", tag);
    edit.commit();
  }

  /***
   * 判断当前聊天界面设置
   */
  public synchronized boolean getTagCurrentEntity() {
    if (share != null) {
      return share.getBoolean("CURRENT_CONTACT_tag", false);
    }
    return false;
  }

  /**
   * 保存通知打开或关闭的设置
   */
  public synchronized void notificationOn(boolean isOn) {
    Editor editor = share.edit();
    editor.putBoolean("NOTIFICATION_ON", isOn);
    editor.commit();
  }

  /**
   * 保存状态栏声音的设置
   */
  public void setNotificationSoundOn(boolean isOn) {
    // Read back by isNotificationSoundOn, which treats a key that was never written as on.
    Editor editor = share.edit();
    editor.putBoolean("NOTIFICATION_SOUND", isOn);
    editor.commit();
  }

  /**
   * 保存状态栏震动的设置
   */
  public void setNotificationVibrateOn(boolean isOn) {
    Editor editor = share.edit();
    editor.putBoolean("NOTIFICATION_VIBRATE", isOn);
    editor.commit();
  }

  /**
   * 返回通知栏是否打开
   * 
   * @return
   */
  public synchronized boolean isNotificationOn() {
    // A missing key means on (true), but a null share reports off (false), so the two no-setting
    // cases give different answers.
    return share != null ? share.getBoolean("NOTIFICATION_ON", true) : false;
  }

  /**
   * 状态栏是否打开声音
   */
  public synchronized boolean isNotificationSoundOn() {
    return share != null ? share.getBoolean("NOTIFICATION_SOUND", true) : false;
  }

  /**
   * 状态栏是否打开震动
   */
  public synchronized boolean isNotificationVibrateOn() {
    return share != null ? share.getBoolean("NOTIFICATION_VIBRATE", true) : false;
  }

  /**
   * 得到保存的层数
   * 
   * @return 层数
   */
  public int getDegree() {
    return share != null ? share.getInt("degree", DEFAULT_DEGREE) : DEFAULT_DEGREE;
  }

  /**
   * 设置层数
   * 
   * @param degree 设置第几层
   */
  public void setDegree(int degree) {
    // Unlike getDegree, this calls share directly and needs the object to have been built with a
    // non-null Context.
    android.content.SharedPreferences.Editor editor = share.edit();
    editor.putInt("degree", degree);
    editor.commit();
  }

  /**
   * 是否已经获得房间的名字
   * 
   * @return isGet 获得标志
   */
  public boolean isGetRoomName() {
    return share != null ? share.getBoolean("GetRoomName", false) : false;
  }

  /**
   * 设置已经获得房间的名称
   * 
   * @param isGet 获得标志
   */
  public void setGotRoomName(boolean isGet) {
    android.content.SharedPreferences.Editor editor = share.edit();
    editor.putBoolean("GetRoomName", isGet);
    editor.commit();
  }

  /**
   * @param downloadSize 保存下载的大小
   */
  public synchronized void saveDownloadSize(int downloadSize) {
    Editor edit = share.edit();
    edit.putInt("downloadSize", downloadSize);
    edit.commit();
  }

  /**
   * @param fileSize 保存下载文件大小
   */
  public synchronized void saveFileSize(int fileSize) {
    Editor edit = share.edit();
    edit.putInt("fileSize", fileSize);
    edit.commit();
  }

  /**
   * 返回下载的大小
   */
  public int getDownloadSize() {
    // Both this and getFileSize default to 0, so progress reads 0 of 0 until saveFileSize and
    // saveDownloadSize have run.
    return share != null ? share.getInt("downloadSize", 0) : 0;
  }

  /**
   * 返回要下载文件的大小
   */
  public int getFileSize() {
    return share != null ? share.getInt("fileSize", 0) : 0;
  }

  /**
   * 把下载的大小和文件大小清零
   */
  public void resetDownloadSize() {
    // These are two separate commits, so a reader between them can see downloadSize 0 alongside
    // the old fileSize.
    saveDownloadSize(0);
    saveFileSize(0);

  }

  /**
   * @param lookoutSex 查看的性别
   * @param lookoutBeganAge 查看的最小年龄
   * @param lookoutEndAge 查看的最大年龄
   * @param lookoutarea 查看的地区
   * @param lookoutAvatar 查看是否有头像
   */
  public synchronized void saveLookoutCondition(int lookoutSex, int lookoutBeganAge,
      int lookoutEndAge, int lookoutarea, int lookoutAvatar) {
    Editor edit = share.edit();
    edit.putInt("lookoutSex", lookoutSex);
    edit.putInt("lookoutBeganAge", lookoutBeganAge);
    edit.putInt("lookoutEndAge", lookoutEndAge);
    edit.putInt("lookoutarea", lookoutarea);
    edit.putInt("lookoutAvatar", lookoutAvatar);
    edit.commit();

  }

  /**
   * 得到观察条件
   */
  public int[] getLookoutCondition() {
    // Index order matches saveLookoutCondition: 0 sex, 1 begin age, 2 end age, 3 area, 4 avatar;
    // all stay 0 when share is null.
    int[] sex = new int[5];
    if (share != null) {
      // sex[0]性别的查看
      sex[0] = share.getInt("lookoutSex", 0);
      sex[1] = share.getInt("lookoutBeganAge", 0);
      sex[2] = share.getInt("lookoutEndAge", 0);
      sex[3] = share.getInt("lookoutarea", 0);
      // The avatar value defaults to 1 only while its key is absent; once clearLookoutCondition
      // has stored 0, this reads 0.
      sex[4] = share.getInt("lookoutAvatar", 1);
    }
    return sex;
  }

  /**
   * 清空设置的条件
   */
  public void clearLookoutCondition() {
    // Arguments follow saveLookoutCondition's order, so after this getLookoutCondition returns {0,
    // 0, 19, 0, 0}.
    saveLookoutCondition(0, 0, 19, 0, 0);
  }

  /**
   * 保存查看的地区
   * 
   * @param provice 省份
   * @param lookCity 城市
   */
  public synchronized void saveLookoutCity(String provice, String lookCity) {
    Editor edit = share.edit();
    edit.putString("provice", provice);
    edit.putString("cityName", lookCity);
    edit.commit();
  }

  /**
   * 得到查看的地区
   * 
   * @return 返回查看的地区
   */
  public String[] getLookOutCity() {
    // Only indices 0 (province) and 1 (city) are filled, each "" when unset; index 2, and all
    // three when share is null, stay null.
    String cityName[] = new String[3];
    if (share != null) {
      cityName[0] = share.getString("provice", "");
      cityName[1] = share.getString("cityName", "");
    }
    return cityName;
  }

  /**
   * The three values are committed together and read back as one entity by getActivateInfo.
   */
  public synchronized void saveGetActivateCout(int cout, String time, String phone) {
    Editor edit = share.edit();
    edit.putInt("cout", cout);
    edit.putString("time", time);
    edit.putString("phone", phone);
    edit.commit();

  }

  /**
   * 得到激活的信息
   * 
   * @return activate
   */
  public activateEntity getActivateInfo() {
    // A new entity is returned even when share is null, left with whatever initial values
    // activateEntity gives it.
    activateEntity activate = new activateEntity();
    if (share != null) {
      activate.setCout(share.getInt("cout", 0));
      activate.setTime(share.getString("time", ""));
    activate.setPhone(share.getString("phone", ""));
    }
    return activate;

  }

  /**
   * 常用设置的模式
   * 
   */
  public interface Mode {
    public static final String DEFAULT_SOUND = "DEFAULT_SOUND";
    public static final String DEFAULT_VIBRATE = "DEFAULT_VIBRATE";
  }

  /**
   * 清除配置文件
   */
  public void clearDate() {

    // clear() is applied before any puts in the same edit, so this commit empties the whole file:
    // profile, flags, download sizes, filters and activation data alike.
    Editor e = share.edit();
    e.clear().commit();
  }
}
