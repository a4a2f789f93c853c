/*
 * Sends achievement requests to the server and turns each reply into a callback on a
 * PPYAchievementDelegate. Each public call sets the URL and starts the request with this object as
 * its own delegate, so requestFinished tells reply kinds apart by a substring of the URL. The
 * local achievement database is shared state: an unlock stores the id before sending and deletes
 * it when the reply arrives, while a list request sends the database's stringList and clears the
 * database once the list comes back.
 */
package com.jalvedex.social.internal.achievement;

import android.graphics.Bitmap;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPYUrlAchievementRequest extends UrlRequest implements UrlRequest.RequestDelegate, MainThreadCallback
{
  private PPYAchievement achievement;
  private PPYAchievementDelegate aDelegate;
  /**
   * Leaves achievement null, so unlock and downloadicon do nothing on an object built this way;
   * only list and load requests go out.
   */
  public PPYUrlAchievementRequest(PPYAchievementDelegate aDelegate)
  {
    this.aDelegate= aDelegate;
    setCacheable(false);
    setDispatchable(true);
    setRequireSid(true);
    setDelegate(this);
  }
  public PPYUrlAchievementRequest(PPYAchievement achieve, PPYAchievementDelegate aDelegate)
  {
    this.achievement= achieve;
    this.aDelegate= aDelegate;
    setCacheable(false);
    setDispatchable(true);
    setRequireSid(true);
    setDelegate(this);
  }
  /**
   * Besides all=1, the URL carries every id the local database holds, so stored unlocks travel
   * with the list request.
   */
  public void getAchievementList(){
    this.url= WebUtils.createURL("json_achievementlist?" + "all=1&unlock="+
                                 SocialInternalBase.getInstance().getAchievementDatabase().stringList());
    
    this.start(true);
    
  }
  
  /**
   * For aid 7 the request path is json_loadachievement?aid=7.
   */
  public void loadAchievement(int aid){
    this.url= 
      WebUtils.createURL("json_loadachievement?aid="+ aid);
    this.start(true);
  }
  
  public void unlock(){
    if(achievement != null)
    {
      // The id is stored before the request starts and removed only in requestFinished, so a
      // failed unlock leaves it in the database for the next list request.
      SocialInternalBase.getInstance().getAchievementDatabase().addAchievement(this.achievement.getId());
      this.url= WebUtils.createURL("json_unlock?aid="+ achievement.getId());
      this.start(true);
    }
  }
  public void downloadicon(){
    if(achievement != null){
      this.url= WebUtils.createURL("achievementicon?id="+ achievement.getId());
      this.start(true);
    }
  }
  public void requestFailed(UrlRequest request, int statusCode){

          if (aDelegate != null)
            aDelegate.onListFailed();
    
  }
  public void requestFinished(UrlRequest request) {
    try{
    if (aDelegate != null){
      String url= request.getUrl().toString();
      // The list check comes first; any JSON error below lands in the catch, which logs it and
      // calls no delegate method.
      if (url.contains("json_achievementlist")){
        
        // Cleared before parsing, so the sent ids are dropped even if parsing then fails.
        SocialInternalBase.getInstance().getAchievementDatabase().clearAchievements();
        String data= LangUtils.utf8String(request.getData(), null);
        JSONArray items= WebUtils.parseJsonObject(data).getJSONArray("items");
        ArrayList< PPYAchievement> list= new ArrayList< PPYAchievement>();
        for(int i= 0; i< items.length(); i++)
        {
          JSONObject item= items.getJSONObject(i);
          if (LogUtils.D) {
                LogUtils.d("item %d: %s", i, item.toString());
          }
          
          // secret and unlock arrive as integers; any nonzero value becomes true.
          PPYAchievement achie= new PPYAchievement(item.getInt("aid"), item.getString("title"), item.getString("desc"),item.getInt("secret") != 0 , item.getInt("unlock") != 0);
          list.add(achie);
          
        }
        aDelegate.onListSuccess(list);
      }
      else if(url.contains("json_loadachievement")){
        String data= LangUtils.utf8String(request.getData(), null);
        JSONObject item= WebUtils.parseJsonObject(data);
        PPYAchievement achie= new PPYAchievement(item.getInt("aid"), item.getString("title"), item.getString("desc"),item.getInt("secret") != 0 , item.getInt("unlock") != 0);
        aDelegate.onLoadSuccess(achie);
      }
      else
      if ( achievement != null ){
      if (url.contains("achievementicon")){
        Bitmap bitmap= request.getBitmap();
        aDelegate.onDownloadIconSuccess(bitmap);
        // The raw response bytes, not the decoded bitmap, are saved, keyed by the same
        // achievementicon?id= path the request used.
        CacheManagerBase.getWebCache().saveCacheWebFile("achievementicon?id="+achievement.getId(), request.getData());
      }
      else if (url.contains("json_unlock")){
        SocialInternalBase.getInstance().getAchievementDatabase().deleteAchievement(achievement.getId());
        String data= LangUtils.utf8String(request.getData(), null);
        JSONObject item= WebUtils.parseJsonObject(data);
        // A nonzero ret is passed on as true.
        aDelegate.onUnlockSuccess(item.getInt("ret") != 0);
      }
      }}}
      catch(Exception e)
      {
        LogUtils.e(e, "Failed in PPYUrlAchievementRequest");
      }
  }
}
