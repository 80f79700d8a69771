/*
 * Builds a home screen in code: a header with logo, title and a help or sign-in link, a hero card
 * for starting a new live stream, a card for the most recent campaign, a recommended-template row,
 * and avatar and voice cards. The constructor lays out the fixed parts, and the caller then feeds
 * data in through campaigns, activity, avatars and templateMarket, or reports load errors through
 * the matching failed methods. Campaign and activity arrays are both kept in fields so that
 * whichever arrives second redraws the recent card with live status and session buttons.
 * Navigation is delegated to the Runnable and Consumer callbacks passed to the constructor, and
 * the current supplier is checked before late redraws.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeHomeView {
    /**
     * Views created in the constructor are kept so later data calls can clear and refill them in
     * place instead of rebuilding the screen.
     */
    private final Activity activity; private final NativeUi ui; private final NativeApi api; private final String workspaceId; private final LinearLayout body; private final LinearLayout recent; private final LinearLayout recentSection; private final TextView heroAction; private final Runnable start; private final Runnable assets; private final Consumer<JSONObject> openCampaign; private final Consumer<JSONObject> launchCampaign; private final BiConsumer<JSONObject, String> openSession; private final BooleanSupplier current; private final TextView help; private final LinearLayout avatars; private final LinearLayout activityBanner;
    /**
     * Holds the last template block added to body, so a later render can remove it before
     * inserting a new one.
     */
    private LinearLayout templateSection;
    /**
     * Both arrays start empty, so activity() only redraws campaigns once campaigns() has supplied
     * at least one. activityLoaded and activityError gate renderActivity so a failure banner is
     * not cleared by a redraw.
     */
    private JSONArray campaignData=new JSONArray(); private JSONArray activityData=new JSONArray(); private boolean activityLoaded; private boolean activityError;
    private ImageView avatarPortrait;
    /**
     * muted is the gray used for secondary text and link labels throughout the screen.
     */
    private final int plum=0xFF1F2D27, purple=0xFF1A8F60, muted=0xFF6F8078;
    /**
     * Guests get a sign-in link that runs createFlow and a hero card with the launch steps.
     * Signed-in users get a help link, a hidden recent-campaign section above a hero with an
     * illustration, and a secondary help button. In both cases the carousel and footer follow, and
     * the avatars row is inserted just before the footer only for signed-in users. The app name
     * has a fixed suffix removed before it becomes the title.
     */
    NativeHomeView(Activity activity,NativeUi ui,NativeApi api,String workspaceId,LinearLayout header,LinearLayout body,String name,Runnable finish,Runnable createFlow,Runnable allCampaigns,Runnable refresh,Runnable projects,Runnable voices,Runnable guestLogin,Runnable openHelp,Consumer<JSONObject> openCampaign,Consumer<JSONObject> launchCampaign,BiConsumer<JSONObject,String> openSession,BooleanSupplier current,boolean guest) { this.api=api;this.workspaceId=workspaceId; this.activity=activity;this.ui=ui;this.body=body;this.start=createFlow;this.assets=voices; this.openCampaign=openCampaign;this.launchCampaign=launchCampaign;this.openSession=openSession; this.current=current; header.removeAllViews(); header.setPadding(ui.d(20),ui.d(4),ui.d(16),ui.d(4)); ImageView logo=new ImageView(activity); logo.setImageDrawable(new BrandMark()); logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); header.addView(logo,new LinearLayout.LayoutParams(ui.d(36),ui.d(36))); TextView title=ui.text(activity.getString(R.string.app_name).replace(" 内测",""),22,0xFF1A8F60,true); title.setPadding(ui.d(6),0,0,0); header.addView(title,new LinearLayout.LayoutParams(0,ui.d(48),1)); title.setGravity(Gravity.CENTER_VERTICAL); help=ui.text(guest?"登录":"帮助",14,0xFF1F2D27,false); help.setGravity(Gravity.CENTER); help.setMinHeight(ui.d(48)); help.setPadding(ui.d(12),0,ui.d(12),0); tap(help,guest?createFlow:openHelp); header.addView(help); body.setPadding(ui.d(20),ui.d(8),ui.d(20),ui.d(28)); activityBanner=ui.column(); activityBanner.setVisibility(View.GONE); body.addView(activityBanner); recent=ui.column(); recentSection=ui.column(); heroAction=ui.button(guest?"登录并创建直播":"创建直播",true,start); if(guest){ LinearLayout hero=ui.column(); hero.setPadding(ui.d(20),ui.d(20),ui.d(20),ui.d(20)); hero.setBackground(ui.surface(0xFFF2F7F3,24)); TextView headline=ui.text("让主播帮你讲商品",22,0xFF1F2D27,true); headline.setLineSpacing(ui.d(3),1); hero.addView(headline); ui.space(hero,12); new NativeLaunchSteps(activity,ui,hero,true); ui.space(hero,18); hero.addView(heroAction,new LinearLayout.LayoutParams(-1,-2)); body.addView(hero); ui.space(body,24); } else { section(recentSection,"最近直播","全部  ›",allCampaigns); recentSection.addView(recent); recentSection.setVisibility(View.GONE); body.addView(recentSection); LinearLayout hero=ui.column(); hero.setPadding(ui.d(20),ui.d(16),ui.d(20),ui.d(12)); hero.setBackground(ui.surface(0xFFF2F7F3,24)); LinearLayout heroText=ui.row(); LinearLayout copyText=ui.column(); copyText.addView(ui.text("准备一场新直播",18,0xFF1F2D27,true)); ui.space(copyText,6); copyText.addView(ui.text("选平台和商品，布置画面，再开始直播",13,muted,false)); heroText.addView(copyText,new LinearLayout.LayoutParams(0,-2,1)); ImageView heroArt=new ImageView(activity); heroArt.setImageDrawable(new NativeIllustration("broadcast")); heroArt.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); heroText.addView(heroArt,new LinearLayout.LayoutParams(ui.d(80),ui.d(72))); hero.addView(heroText); ui.space(hero,12); hero.addView(heroAction,new LinearLayout.LayoutParams(-1,-2)); TextView help=ui.button("查看开播步骤",false,openHelp); help.setTextSize(13); help.setBackground(ui.interactiveSurface(Color.TRANSPARENT,28,0x221A8F60)); hero.addView(help); ui.space(body,12); body.addView(hero); ui.space(body,24); } new NativeHomeCarousel(activity,ui,body,current); ui.space(body,12); ImageView footer=new ImageView(activity); footer.setImageDrawable(new NativeStudioFooter()); footer.setScaleType(ImageView.ScaleType.FIT_CENTER); footer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); body.addView(footer,new LinearLayout.LayoutParams(-1,ui.d(84))); avatars=ui.row(); if(!guest)body.addView(avatars,body.indexOfChild(footer));
    }

    /**
     * Makes a view act as a button: a click runs the action, the view becomes focusable, it gets a
     * press animation, and accessibility services are told its class is Button.
     */
    private void tap(View view,Runnable action) { view.setOnClickListener(ignored -> action.run()); view.setFocusable(true); Motion.press(view,0.98f); view.setAccessibilityDelegate(new View.AccessibilityDelegate(){@Override public void onInitializeAccessibilityNodeInfo(View host,AccessibilityNodeInfo node){super.onInitializeAccessibilityNodeInfo(host,node);node.setClassName("android.widget.Button");}}); }

    /**
     * Replaces the header link's click action, which the constructor set to createFlow for guests
     * or openHelp for others.
     */
    void guestLogin(Runnable login){tap(help,login);}

    /**
     * Same as the three-argument form with no preview action, so template covers get no preview
     * tap.
     */
    void templateMarket(Runnable all,Consumer<String> chooseTemplate){templateMarket(all,chooseTemplate,null);}

    /**
     * Draws the template row at once from the catalog as it stands, then asks the catalog to
     * refresh and draws the row again when the refresh completes.
     */
    void templateMarket(Runnable all,Consumer<String> chooseTemplate,Consumer<JSONObject> previewTemplate){renderTemplateMarket(all,chooseTemplate,previewTemplate); NativeTemplateRemoteCatalog.refresh(activity,api,current,()->renderTemplateMarket(all,chooseTemplate,previewTemplate));}

    /**
     * Runs twice per templateMarket call, so it first bails out if the screen is no longer current
     * or the activity is finishing, then removes the previous block to avoid a duplicate. If the
     * catalog has no recommendations it returns after removing the old block, leaving no template
     * section. Each cover sets its height to width times 16/9; a 180 px wide cover becomes 320 px
     * tall. Clickable TextView children of the gallery view lose their text and become 44 dp play
     * icons in the bottom-right corner. Items whose gallery view throws JSONException are skipped.
     * The finished block goes to index 0 of body.
     */
    private void renderTemplateMarket(Runnable all,Consumer<String> chooseTemplate,Consumer<JSONObject> previewTemplate){if(!current.getAsBoolean()||activity.isFinishing()) return; if(templateSection!=null) body.removeView(templateSection); LinearLayout block=ui.column(); templateSection=block; LinearLayout heading=ui.row(); heading.addView(ui.text("推荐模板",18,0xFF1F2D27,true),new LinearLayout.LayoutParams(0,-2,1)); TextView view=ui.text("全部 ›",12,0xFF1A8F60,false); view.setPadding(ui.d(12),ui.d(8),0,ui.d(8)); tap(view,all); heading.addView(view); block.addView(heading); ui.space(block,8); LinearLayout row=ui.row(); row.setGravity(Gravity.TOP); JSONArray templates=NativeTemplateRemoteCatalog.recommended(); if(templates.length()==0) return; for(int i=0;i<templates.length();i++){ JSONObject item=templates.optJSONObject(i); if(item==null) continue; String id=NativeTemplateRemoteCatalog.listingId(item); LinearLayout card=ui.column(); FrameLayout cover=new FrameLayout(activity){@Override protected void onMeasure(int wSpec,int hSpec){int width=MeasureSpec.getSize(wSpec);super.onMeasure(wSpec,MeasureSpec.makeMeasureSpec(Math.round(width*16f/9f),MeasureSpec.EXACTLY));}}; cover.setBackground(ui.surface(0xFFF2F7F3,16)); cover.setClipToOutline(true); View rendered; try{rendered=NativeTemplateShowcase.createGalleryView(activity,item,"9:16",previewTemplate==null?null:()->{if(!activity.isFinishing()&&!activity.isDestroyed()&&current.getAsBoolean()) previewTemplate.accept(item);});}catch(JSONException e){continue;} if(rendered instanceof FrameLayout){FrameLayout galleryFrame=(FrameLayout)rendered; for(int index=0;index<galleryFrame.getChildCount();index++){View galleryChild=galleryFrame.getChildAt(index); if(!(galleryChild instanceof TextView)||!galleryChild.hasOnClickListeners())continue; TextView play=(TextView)galleryChild; play.setText("");play.setPadding(0,0,0,0); GradientDrawable normal=ui.surface(0x6613211C,16);normal.setStroke(ui.d(1),0x80FFFFFF); GradientDrawable focused=ui.surface(0x9913211C,16); focused.setStroke(ui.d(2),0xFFFFFFFF); StateListDrawable stateBackground=new StateListDrawable(); stateBackground.addState(new int[]{android.R.attr.state_focused},focused); stateBackground.addState(new int[0],normal); RippleDrawable ripple=new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),stateBackground,ui.surface(0xFFFFFFFF,16)); Drawable[] layers=new Drawable[]{ripple,new StudioIcon("play",0xFFFFFFFF)}; LayerDrawable chrome=new LayerDrawable(layers); chrome.setLayerSize(0,ui.d(32),ui.d(32)); chrome.setLayerGravity(0,Gravity.CENTER); chrome.setLayerSize(1,ui.d(24),ui.d(24)); chrome.setLayerGravity(1,Gravity.CENTER); play.setBackground(chrome); play.setAccessibilityDelegate(new View.AccessibilityDelegate(){@Override public void onInitializeAccessibilityNodeInfo(View host,AccessibilityNodeInfo node){super.onInitializeAccessibilityNodeInfo(host,node);node.setClassName("android.widget.Button");}}); FrameLayout.LayoutParams playParams=new FrameLayout.LayoutParams(ui.d(44),ui.d(44),Gravity.BOTTOM|Gravity.RIGHT); playParams.bottomMargin=ui.d(2); playParams.rightMargin=ui.d(2); play.setLayoutParams(playParams);} } cover.addView(rendered,new FrameLayout.LayoutParams(-1,-1)); card.addView(cover,new LinearLayout.LayoutParams(-1,-2)); ui.space(card,6); TextView name=ui.text(item.optString("name"),12,0xFF1F2D27,true); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); card.addView(name); card.setContentDescription("查看「"+item.optString("name")+"」，打开模板列表并定位"); tap(card,()->chooseTemplate.accept(id)); cover.setOnClickListener(ignored->card.performClick()); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1); if(row.getChildCount()>0) params.leftMargin=ui.d(8); row.addView(card,params);} block.addView(row,new LinearLayout.LayoutParams(-1,-2)); LinearLayout.LayoutParams blockParams=new LinearLayout.LayoutParams(-1,-2); blockParams.bottomMargin=ui.d(16); body.addView(block,0,blockParams);}

    /**
     * The size argument does not affect the result; callers size the icon through its layout
     * params.
     */
    private ImageView icon(String name,int color,int size){ ImageView view=new ImageView(activity); view.setImageDrawable(new StudioIcon(name,color)); view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return view; }

    /**
     * Builds a centered icon-over-label tile at least 82 dp tall, weighted 1 so several tiles
     * share a row equally. The label doubles as the content description.
     */
    private void tool(LinearLayout parent,String name,String label,int background,int color,Runnable action){ LinearLayout tool=ui.column(); tool.setGravity(Gravity.CENTER); tool.setMinimumHeight(ui.d(82)); ImageView icon=icon(name,color,25); icon.setPadding(ui.d(12),ui.d(12),ui.d(12),ui.d(12)); icon.setBackground(ui.surface(background,17)); tool.addView(icon,new LinearLayout.LayoutParams(ui.d(49),ui.d(49))); ui.space(tool,8); tool.addView(ui.text(label,12,0xFF1F2D27,true)); tap(tool,action); tool.setContentDescription(label); parent.addView(tool,new LinearLayout.LayoutParams(0,-2,1)); }

    /**
     * Adds a heading row with a title on the left and a tappable link on the right, padded by 18
     * dp above and 8 dp below. The link is kept at least 44 dp tall as a touch target.
     */
    private void section(LinearLayout body,String title,String action,Runnable open){ ui.space(body,18); LinearLayout row=ui.row(); row.setMinimumHeight(ui.d(44)); row.addView(ui.text(title,18,0xFF1F2D27,true),new LinearLayout.LayoutParams(0,-2,1)); TextView link=ui.text(action,12,muted,false); link.setMinHeight(ui.d(44)); link.setGravity(Gravity.CENTER); tap(link,open); row.addView(link); body.addView(row); ui.space(body,8); }

    /**
     * Adds a white rounded notice card to target. The reload action is shown only when repair is
     * non-null.
     */
    private void message(LinearLayout target,String text,Runnable repair){ LinearLayout block=ui.column(); block.setPadding(ui.d(18),ui.d(22),ui.d(18),ui.d(22)); block.setBackground(ui.surface(0xFFFFFFFF,24)); block.addView(ui.text(text,13,muted,false)); if(repair!=null){ui.space(block,12); ui.action(block,"重新加载",false,repair);} target.addView(block,new LinearLayout.LayoutParams(-1,-2)); }

    /**
     * Shows only the first campaign of the ordered list as a single card. The hero button is
     * styled as primary when there is nothing to show and as secondary once the card exists.
     */
    void campaigns(JSONArray campaigns){
        // Activity is redrawn first, and the old card is cleared so repeated calls, including
        // those from activity(), replace it rather than stack.
        campaignData=campaigns; renderActivity(); recent.removeAllViews(); if(campaigns.length()==0){recentSection.setVisibility(View.GONE); ui.styleButton(heroAction,true); return;}
        // Ordering takes activityData into account, so the chosen card can change after activity()
        // supplies new data.
        List<JSONObject> ordered=NativeCampaignList.ordered(campaigns,activityData);
        if(ordered.isEmpty()){recentSection.setVisibility(View.GONE);ui.styleButton(heroAction,true);return;}
        recentSection.setVisibility(View.VISIBLE);
        JSONObject campaign=ordered.get(0);
        // The section is already visible at this point, so a null first entry leaves it shown with
        // no card.
        if(campaign==null) return;
        LinearLayout card=ui.row(); card.setPadding(ui.d(13),ui.d(13),ui.d(16),ui.d(13)); card.setBackground(ui.interactiveSurface(0xFFF2F7F3,24,0x221A8F60));
        // Cover loading is handed to NativeSceneCover with the current supplier, so a late result
        // can be ignored once the screen is gone.
        FrameLayout cover=new FrameLayout(activity); cover.setBackground(ui.surface(0xFFDFF7EA,18)); cover.setClipToOutline(true); NativeSceneCover.load(activity,ui,api,workspaceId,campaign,cover,current);
        card.addView(cover,new LinearLayout.LayoutParams(ui.d(63),ui.d(84)));
        LinearLayout info=ui.column();info.setPadding(ui.d(14),0,ui.d(6),0);
        TextView name=ui.text(campaign.optString("name","我的直播间"),17,0xFF1F2D27,true); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); info.addView(name); ui.space(info,6);
        // A label from the activity feed takes priority. Otherwise the campaign status picks the
        // tag: archived and draft have their own labels, and any other status, including a missing
        // one, gets the continue-preparing label.
        String status=campaign.optString("status"),tag=activityLabel(campaign.optString("id")); if(tag.isEmpty()) tag=status.equals("archived")?"已归档":status.equals("draft")?"待准备":"继续准备";
        // Only the live label gets a 7 dp red dot and red text; every other tag is gray.
        LinearLayout state=ui.row(); if("直播中".equals(tag)){View dot=new View(activity);dot.setBackground(ui.surface(0xFFE0565B,4));LinearLayout.LayoutParams dotParams=new LinearLayout.LayoutParams(ui.d(7),ui.d(7));dotParams.rightMargin=ui.d(5);state.addView(dot,dotParams);}
        state.addView(ui.text(tag,12,"直播中".equals(tag)?0xFFE0565B:0xFF6F8078,false)); info.addView(state); ui.space(info,4);
        // Shows the update time, falling back to the creation time when updatedAt is missing.
        info.addView(ui.text(NativeDisplay.time(campaign.optString("updatedAt",campaign.optString("createdAt"))),11,0xFF6F8078,false)); ui.space(info,10);
        // Without a session in the activity feed, the primary button launches the campaign
        // directly. With one, it opens the room, which routes to openSession.
        String sessionId=sessionFor(campaign.optString("id")); boolean open=sessionId.isEmpty(); TextView primary=ui.button(open?"直接开播":"打开直播画布",true,()->{ if(open) launchCampaign.accept(campaign); else openRoom(campaign); }); primary.setTextSize(14); primary.setMinHeight(ui.d(40)); primary.setPadding(ui.d(18),ui.d(8),ui.d(18),ui.d(8));
        // The extra edit button is added only when there is no session; it calls openRoom, which
        // then falls through to openCampaign. Tapping anywhere else on the card also calls
        // openRoom.
        LinearLayout row=ui.row(); row.addView(primary,new LinearLayout.LayoutParams(-2,-2)); if(open){TextView draft=ui.button("编辑画布",false,()->openRoom(campaign)); draft.setTextSize(14); draft.setMinHeight(ui.d(40)); draft.setPadding(ui.d(16),ui.d(8),ui.d(16),ui.d(8)); LinearLayout.LayoutParams gap=new LinearLayout.LayoutParams(-2,-2); gap.leftMargin=ui.d(8); row.addView(draft,gap);} info.addView(row); card.addView(info,new LinearLayout.LayoutParams(0,-2,1)); tap(card,()->openRoom(campaign)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.bottomMargin=ui.d(10); recent.addView(card,params);
        Motion.enter(card,0); ui.styleButton(heroAction,false);
    }

    /**
     * Marks activity as loaded and clears any error flag, then redraws the recent card so its
     * status tag and buttons reflect the new sessions. If no campaigns have arrived yet,
     * campaigns() will use this data when they do.
     */
    void activity(JSONArray activity){activityData=activity;activityLoaded=true;activityError=false;renderActivity();if(campaignData.length()>0)campaigns(campaignData);} 
    /**
     * Setting activityError makes renderActivity return early, so this banner stays until a later
     * activity() call succeeds. Earlier banner content is removed first so retries do not stack
     * cards.
     */
    void activityFailed(Runnable repair){activityError=true;activityBanner.removeAllViews();activityBanner.setVisibility(View.VISIBLE);LinearLayout card=ui.card(activityBanner);card.addView(ui.text("直播状态暂时无法同步",14,0xFF1F2D27,true));ui.action(card,"重试同步",false,repair);} 

    /**
     * The first feed entry matching the campaign decides the label. Capacity entries read parking
     * as reclaiming resources and anything else as preparing them. Other entries map live, paused
     * and stopping to their own labels, and any other status to starting. An empty result tells
     * campaigns() to fall back to the campaign status.
     */
    private String activityLabel(String campaignId){ for(int i=0;i<activityData.length();i++){JSONObject item=activityData.optJSONObject(i); if(item==null||!campaignId.equals(item.optString("campaignId"))) continue; if("capacity".equals(item.optString("kind"))) return "parking".equals(item.optString("status"))?"正在回收直播资源":"正在准备直播资源"; String status=item.optString("status"); if("live".equals(status))return "直播中"; if("paused".equals(status))return "直播已暂停"; if("stopping".equals(status))return "正在结束直播"; return "正在开始直播"; } return ""; }
    /**
     * Returns the sessionId of the first matching feed entry. The result is empty when nothing
     * matches or the entry has no sessionId, and empty is the no-session signal used by
     * campaigns() and openRoom.
     */
    private String sessionFor(String campaignId){ for(int i=0;i<activityData.length();i++){JSONObject item=activityData.optJSONObject(i); if(item!=null&&campaignId.equals(item.optString("campaignId"))) return item.optString("sessionId"); } return ""; }
    /**
     * Session lookup is repeated at tap time, so the route follows activityData as it stands when
     * the user taps rather than when the card was drawn.
     */
    private void openRoom(JSONObject campaign){ String sessionId=sessionFor(campaign.optString("id")); if(sessionId.isEmpty()){openCampaign.accept(campaign);return;} openSession.accept(campaign,sessionId); }

    /**
     * Does nothing until activity has loaded without error. Otherwise it clears the banner and
     * leaves it hidden whether or not the feed has entries.
     */
    private void renderActivity(){if(!activityLoaded||activityError)return; activityBanner.removeAllViews(); if(activityData.optJSONObject(0)==null){activityBanner.setVisibility(View.GONE); return;} activityBanner.setVisibility(View.GONE);} 

    /**
     * Reuses the recent list for the error notice and forces the section visible, since it may
     * have been hidden for having no campaigns.
     */
    void campaignsFailed(Runnable repair){recent.removeAllViews(); recentSection.setVisibility(View.VISIBLE); message(recent,"直播间暂时没同步成功",repair);}

    /**
     * Prefers the first item whose status is ready and falls back to the first item of any status.
     * When the array is empty, or its first entry is not an object, a placeholder card that opens
     * assets is shown instead. The voice card is always added second on the right, and it opens
     * assets too.
     */
    void avatars(JSONArray items){avatars.removeAllViews(); JSONObject active=null; for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i); if(item!=null&&"ready".equals(item.optString("status"))){active=item;break;}} if(active==null&&items.length()>0)active=items.optJSONObject(0); if(active!=null)avatarCard(active); else{LinearLayout card=smallCard(avatars,true); card.addView(icon("person",0xFF1A8F60,34),new LinearLayout.LayoutParams(ui.d(34),ui.d(34))); ui.space(card,18); card.addView(ui.text("选一个数字主播",15,0xFF1F2D27,true)); ui.space(card,6); card.addView(ui.text("浏览可用形象",11,muted,false)); tap(card,assets);} LinearLayout voice=smallCard(avatars,false); voice.addView(icon("voice",0xFF1A8F60,35),new LinearLayout.LayoutParams(ui.d(36),ui.d(36))); ui.space(voice,18); voice.addView(ui.text("配上合适的声音",15,0xFF1F2D27,true)); ui.space(voice,6); voice.addView(ui.text("试听音色，找到讲解风格",11,muted,false)); ui.space(voice,17); voice.addView(ui.text("去试听  →",12,0xFF1A8F60,true)); tap(voice,assets);}

    /**
     * Cards take weight 1 so two share the row equally. Only the left card, with gap true, gets
     * the 11 dp right margin that separates the pair.
     */
    private LinearLayout smallCard(LinearLayout row,boolean gap){LinearLayout card=ui.column(); card.setPadding(ui.d(15),ui.d(18),ui.d(15),ui.d(17)); card.setMinimumHeight(ui.d(180)); card.setBackground(ui.surface(0xFFFFFFFF,24)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1); if(gap)params.rightMargin=ui.d(11); row.addView(card,params); return card;}

    /**
     * Builds the left card for the chosen avatar, with a person icon as the backdrop for the
     * portrait.
     */
    private void avatarCard(JSONObject active){
        LinearLayout card=smallCard(avatars,true); FrameLayout visual=new FrameLayout(activity); visual.setBackground(ui.surface(0xFFDFF7EA,18)); visual.setClipToOutline(true);
        ImageView fallback=icon("person",0xFF1A8F60,34); fallback.setPadding(ui.d(15),ui.d(12),ui.d(15),ui.d(12));
        visual.addView(fallback,new FrameLayout.LayoutParams(-1,-1));
        // Added hidden between the fallback icon and the loaded image, and stored in a field.
        avatarPortrait=new ImageView(activity); avatarPortrait.setScaleType(ImageView.ScaleType.CENTER_CROP); avatarPortrait.setVisibility(View.GONE);
        visual.addView(avatarPortrait,new FrameLayout.LayoutParams(-1,-1));
        // The portrait is empty when no field holds a usable https image URL, and in that case
        // only the fallback icon shows.
        String portrait=portrait(active);
        // The image view is added last so it sits above the fallback once it draws. The current
        // supplier and the message are passed to the loader for its own use.
        if(!portrait.isEmpty()){ImageView image=new ImageView(activity);image.setScaleType(ImageView.ScaleType.CENTER_CROP);visual.addView(image,new FrameLayout.LayoutParams(-1,-1));NativeImages.load(activity,image,portrait,current,"主播形象暂时未加载");}
        card.addView(visual,new LinearLayout.LayoutParams(ui.d(62),ui.d(66))); ui.space(card,12);
        TextView name=ui.text(active.optString("name","数字主播"),16,0xFF1F2D27,true); name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END); card.addView(name); ui.space(card,5);
        // The subtitle is the ready label only for status ready; every other status shows the
        // not-yet-ready label.
        card.addView(ui.text("ready".equals(active.optString("status"))?"我的主播 · 已就绪":"我的主播 · 待准备",11,muted,false)); ui.space(card,12); card.addView(ui.text("查看主播  →",12,0xFF1A8F60,true)); tap(card,assets);}

    /**
     * Replaces the avatar and voice cards with an error notice, so the voice card is gone until
     * avatars() runs again.
     */
    void avatarsFailed(Runnable repair){avatars.removeAllViews(); message(avatars,"主播暂时没同步成功",repair);} 

    private static String portrait(JSONObject avatar){for(String key:new String[]{"thumbnailUrl","activeVersionSourceImageUrl","activeVersionPreviewUrl"}){String value=avatar.optString(key);if(value.startsWith("https://")&&!value.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|webm|mov)(\\?.*)?$"))return value;}return "";}
}
