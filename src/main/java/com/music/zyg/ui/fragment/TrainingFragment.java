/*
 * Builds the training screen: it inflates the layout, registers this fragment as the click
 * listener for every training tile, and asynchronously fetches up to four news items to fill a
 * paged banner. onClick maps each tile id to a launcher method. Apart from the news list, those
 * launchers first require a cached user with a non-empty token and otherwise open LoginActivity.
 * Listening tiles go one step further through checkIsVip. That method reads the cached membership
 * flag and either opens TrainListActivity, offers a free trial through addTry, or offers
 * JoinVipActivity. Banner state lives in mBannerList: updateBannerData replaces it, and the page
 * listeners and clickBanner read it by pager position.
 */
package com.music.zyg.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.adapter.BannerPagerAdapter;
import com.music.zyg.base.BaseFragment;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.NewsInfoModel;
import com.music.zyg.network.NewsInfoResponseResData;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.ResponseData;
import com.music.zyg.ui.profile.JoinVipActivity;
import com.music.zyg.ui.profile.LoginActivity;
import com.music.zyg.ui.training.FaShengActivity;
import com.music.zyg.ui.training.JiBenYueLiActivity;
import com.music.zyg.ui.training.MoNiKaoShiListActivity;
import com.music.zyg.ui.training.ShiChangActivity;
import com.music.zyg.ui.training.SupremeCourseActivity;
import com.music.zyg.ui.training.TrainListActivity;
import com.music.zyg.ui.training.WebActivity;
import com.music.zyg.ui.training.ZiXunActivity;
import com.music.zyg.ui.training.ZiXunDetailsActivity;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;
import com.music.zyg.widget.ClickableViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

/**
 * 训练界面
 */
public class TrainingFragment extends BaseFragment
{
    /**
     * Row that opens the full news list. It is tapped through onClick, and the banner scroll
     * listener also shows it on the last page and hides it on every other page.
     */
    private View           mCheckAllNewsView;
    /**
     * Banner pager. Its page taps are routed to clickBanner with the page position.
     */
    private ClickableViewPager mBannerViewPager;
    private BannerPagerAdapter mBannerAdapter;
    private CirclePageIndicator mBannerIndicator;
    /**
     * Items currently shown in the banner. It is created empty in initView, so the size comparison
     * in updateBannerData works on the first load. It is indexed by pager position, so it must
     * always match what the adapter was built from.
     */
    private ArrayList<NewsInfoModel>  mBannerList;
    /**
     * Last state reported by onPageScrollStateChanged. onPageScrolled reads and resets it so the
     * last-page drag action fires once per drag. Its default of 0 matches
     * ViewPager.SCROLL_STATE_IDLE.
     */
    int currentPageScrollStatus;
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_training, container, false);
        // initView must run before initData, because the response handling started by initData
        // calls updateBannerData, which uses the views and the list that initView assigns.
        initView(view);
        initData();
        return view;
    }
    
    private void initView(View view)
    {
        mBannerViewPager = (ClickableViewPager) view.findViewById(R.id.asvp_viewpager);
        mBannerIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        mCheckAllNewsView = view.findViewById(R.id.llyt_lookDetail);
        mCheckAllNewsView.setOnClickListener(this);
        
        // The list has to exist before any response arrives; updateBannerData calls size() on it.
        mBannerList = new ArrayList<NewsInfoModel>();
        
        // Every tile uses this fragment as its listener, and onClick dispatches on the view id. A
        // new tile therefore needs both a setOnClickListener call here and a matching case there,
        // or its taps hit the empty default.
        View llyt_music_theory = view.findViewById(R.id.llyt_music_theory);
        View llyt_music_knowledge = view.findViewById(R.id.llyt_music_knowledge);
        View llyt_harmony= view.findViewById(R.id.llyt_harmony);
        View llyt_analysis= view.findViewById(R.id.llyt_analysis);
        llyt_music_theory.setOnClickListener(this);
        llyt_music_knowledge.setOnClickListener(this);
        llyt_harmony.setOnClickListener(this);
        llyt_analysis.setOnClickListener(this);
        
        
        // Seven single-skill listening tiles. Each one maps to category 1 in onClick.
        View rlyt_listen_single_a = view.findViewById(R.id.rlyt_listen_single_a);
        View rlyt_listen_single_b = view.findViewById(R.id.rlyt_listen_single_b);
        View rlyt_listen_single_c = view.findViewById(R.id.rlyt_listen_single_c);
        View rlyt_listen_single_d = view.findViewById(R.id.rlyt_listen_single_d);
        View rlyt_listen_single_e = view.findViewById(R.id.rlyt_listen_single_e);
        View rlyt_listen_single_f = view.findViewById(R.id.rlyt_listen_single_f);
        View rlyt_listen_single_g = view.findViewById(R.id.rlyt_listen_single_g);
        rlyt_listen_single_a.setOnClickListener(this);
        rlyt_listen_single_b.setOnClickListener(this);
        rlyt_listen_single_c.setOnClickListener(this);
        rlyt_listen_single_d.setOnClickListener(this);
        rlyt_listen_single_e.setOnClickListener(this);
        rlyt_listen_single_f.setOnClickListener(this);
        rlyt_listen_single_g.setOnClickListener(this);
        
        // Eight comprehensive listening levels. Each one maps to category 2 in onClick.
        View iv_listen_collegate_a = view.findViewById(R.id.iv_listen_collegate_a);
        View iv_listen_collegate_b = view.findViewById(R.id.iv_listen_collegate_b);
        View iv_listen_collegate_c = view.findViewById(R.id.iv_listen_collegate_c);
        View iv_listen_collegate_d = view.findViewById(R.id.iv_listen_collegate_d);
        View iv_listen_collegate_e = view.findViewById(R.id.iv_listen_collegate_e);
        View iv_listen_collegate_f = view.findViewById(R.id.iv_listen_collegate_f);
        View iv_listen_collegate_g = view.findViewById(R.id.iv_listen_collegate_g);
        View iv_listen_collegate_h = view.findViewById(R.id.iv_listen_collegate_h);
        iv_listen_collegate_a.setOnClickListener(this);
        iv_listen_collegate_b.setOnClickListener(this);
        iv_listen_collegate_c.setOnClickListener(this);
        iv_listen_collegate_d.setOnClickListener(this);
        iv_listen_collegate_e.setOnClickListener(this);
        iv_listen_collegate_f.setOnClickListener(this);
        iv_listen_collegate_g.setOnClickListener(this);
        iv_listen_collegate_h.setOnClickListener(this);
        
        View rlyt_watch_sing_primary = view.findViewById(R.id.rlyt_watch_sing_primary);
        View rlyt_watch_sing_medium = view.findViewById(R.id.rlyt_watch_sing_medium);
        View rlyt_watch_sing_senior = view.findViewById(R.id.rlyt_watch_sing_senior);
        rlyt_watch_sing_primary.setOnClickListener(this);
        rlyt_watch_sing_medium.setOnClickListener(this);
        rlyt_watch_sing_senior.setOnClickListener(this);
        
        View rlyt_music_theory_single = view.findViewById(R.id.rlyt_music_theory_single);
        View rlyt_music_theory_collegate = view.findViewById(R.id.rlyt_music_theory_collegate);
        View rlyt_music_theory_knowledge = view.findViewById(R.id.rlyt_music_theory_knowledge);
        rlyt_music_theory_single.setOnClickListener(this);
        rlyt_music_theory_collegate.setOnClickListener(this);
        rlyt_music_theory_knowledge.setOnClickListener(this);
        
        View rlyt_sounding_primary = view.findViewById(R.id.rlyt_sounding_primary);
        View rlyt_sounding_medium = view.findViewById(R.id.rlyt_sounding_medium);
        View rlyt_sounding_senior = view.findViewById(R.id.rlyt_sounding_senior);
        rlyt_sounding_primary.setOnClickListener(this);
        rlyt_sounding_medium.setOnClickListener(this);
        rlyt_sounding_senior.setOnClickListener(this);
        
        View rlyt_harmony_primary = view.findViewById(R.id.rlyt_harmony_primary);
        View rlyt_harmony_senior = view.findViewById(R.id.rlyt_harmony_senior);
        rlyt_harmony_primary.setOnClickListener(this);
        rlyt_harmony_senior.setOnClickListener(this);
        
        View rlyt_analysis_primary = view.findViewById(R.id.rlyt_analysis_primary);
        View rlyt_analysis_senior = view.findViewById(R.id.rlyt_analysis_senior);
        rlyt_analysis_primary.setOnClickListener(this);
        rlyt_analysis_senior.setOnClickListener(this);
    }
    
    private void initData()
    {
        gainZiXunList();
    }
    
    @Override
    public void onClick(View v)
    {
        // BaseFragment receives the click before the id dispatch below.
        super.onClick(v);
        // Ids that have no case fall through to the empty default and do nothing.
        switch (v.getId())
        {
            case R.id.llyt_music_theory:
                startSupremeCourseActivity(Constants.SUPREME_TYPE_1);
                break;
            case R.id.llyt_music_knowledge:
                startSupremeCourseActivity(Constants.SUPREME_TYPE_2);
                break;
            case R.id.llyt_harmony:
                showToast("精品课程和声功能维护中~~~");
                break;
            case R.id.llyt_analysis:
                showToast("精品课程曲式分析功能维护中~~~");
                break;
            case R.id.llyt_lookDetail:
                startZiXunActivity();
                break;
            // Listening tiles pass a category, a display title and a subcategory string. Each goes
            // through the login check and then the membership check before anything opens.
            case R.id.rlyt_listen_single_a:
                startTingYinActivity(1,"音组练习","音组");
                break;
            case R.id.rlyt_listen_single_b:
                startTingYinActivity(1,"音程练习","音程");
                break;
            case R.id.rlyt_listen_single_c:
                startTingYinActivity(1,"和弦练习","和弦");
                break;
            case R.id.rlyt_listen_single_d:
                startTingYinActivity(1,"节奏练习","节奏");
                break;
            case R.id.rlyt_listen_single_e:
                startTingYinActivity(1,"单声部旋律练习","单声部旋律");
                break;
                
            case R.id.rlyt_listen_single_f:
                startTingYinActivity(1,"和弦连接练习","和弦连接");
                break;
            case R.id.rlyt_listen_single_g:
                startTingYinActivity(1,"双声部旋律练习","双声部旋律");
                break;
            // Comprehensive levels A to H share category 2 and differ only in title and
            // subcategory.
            case R.id.iv_listen_collegate_a:
                startTingYinActivity(2,"综合练习A级","综合练习A");
                break;
            case R.id.iv_listen_collegate_b:
                startTingYinActivity(2,"综合练习B级","综合练习B");
                break;
            case R.id.iv_listen_collegate_c:
                startTingYinActivity(2,"综合练习C级","综合练习C");
                break;
            case R.id.iv_listen_collegate_d:
                startTingYinActivity(2,"综合练习D级","综合练习D");
                break;
            case R.id.iv_listen_collegate_e:
                startTingYinActivity(2,"综合练习E级","综合练习E");
                break;
            case R.id.iv_listen_collegate_f:
                startTingYinActivity(2,"综合练习F级","综合练习F");
                break;
            case R.id.iv_listen_collegate_g:
                startTingYinActivity(2,"综合练习G级","综合练习G");
                break;
            case R.id.iv_listen_collegate_h:
                startTingYinActivity(2,"综合练习H级","综合练习H");
                break;
            // Sight-singing levels are passed as 0, 1 and 2 in Constants.EXTRA_INFO.
            case R.id.rlyt_watch_sing_primary:
                startShiChangActivity(0);
                break;
            case R.id.rlyt_watch_sing_medium:
                startShiChangActivity(1);
                break;
            case R.id.rlyt_watch_sing_senior:
                startShiChangActivity(2);
                break;
            // Basic theory uses 0 for single and 1 for comprehensive, while the third theory tile
            // opens the mock-exam list instead.
            case R.id.rlyt_music_theory_single:
                startJiBenYueLiActivity(0);
                break;
            case R.id.rlyt_music_theory_collegate:
                startJiBenYueLiActivity(1);
                break;
            case R.id.rlyt_music_theory_knowledge:
                startMoNiKaoShiActivity();
                break;
            case R.id.rlyt_sounding_primary:
                startFaShengActivity(0);
                break;
            case R.id.rlyt_sounding_medium:
                startFaShengActivity(1);
                break;
            case R.id.rlyt_sounding_senior:
                startFaShengActivity(2);
                break;
            // The harmony-writing and form-analysis tiles only show a toast and open no screen.
            case R.id.rlyt_harmony_primary:
                showToast("和声写作训练功能维护中~~~");
                break;
            case R.id.rlyt_harmony_senior:
                showToast("和声写作训练功能维护中~~~");
                break;
            case R.id.rlyt_analysis_primary:
                showToast("曲式分析训练功能维护中~~~");
                break;
            case R.id.rlyt_analysis_senior:
                showToast("曲式分析训练功能维护中~~~");
                break;
                default:
        }
        
    }
    
    /**
     * Replaces the banner contents and rebuilds the adapter, indicator and listeners. It returns
     * early when the data is missing or when it shows the same images, so repeated loads of
     * identical data keep the current page.
     */
    private void updateBannerData(ArrayList<NewsInfoModel> bannerList)
    {
        // A null or empty result leaves whatever banner is already showing.
        if (bannerList == null || bannerList.isEmpty())
        {
            return;
        }
        
        // Skip the rebuild when the banner images are unchanged
        if (bannerList.size() == mBannerList.size())
        {
            // Items are compared pairwise by bannerUrl in order. For example, old [a, b] and new
            // [a, c] differ at i = 1, so the banner is rebuilt. Lists of different sizes skip the
            // comparison and always rebuild.
            boolean isEqual = true;
            for (int i = 0; i < bannerList.size(); i++)
            {
                if (!bannerList.get(i).bannerUrl.equals(mBannerList.get(i).bannerUrl))
                {
                    isEqual = false;
                    break;
                }
            }
            
            if (isEqual)
                return;
        }
        
        // The items are copied into the fragment's own list rather than keeping the caller's
        // reference, and a fresh adapter is built over that list.
        mBannerList.clear();
        mBannerList.addAll(bannerList);
        
        mBannerAdapter = new BannerPagerAdapter(mCtx, mBannerList);
        mBannerViewPager.setAdapter(mBannerAdapter);
        
        // With zero or one page the dots are hidden, and the indicator is not bound to the pager.
        if (mBannerList.size() <= 1)
        {
            mBannerIndicator.setVisibility(View.INVISIBLE);
        } else
        {
            mBannerIndicator.setVisibility(View.VISIBLE);
            mBannerIndicator.setViewPager(mBannerViewPager);
            mBannerIndicator.setSnap(true);
        }
        // Keeps every other page alive. For example, 4 items give a limit of 3, so all four pages
        // stay built while swiping.
        mBannerViewPager.setOffscreenPageLimit(mBannerList.size() - 1);
        
        // The listener is set on the indicator because CirclePageIndicator.setViewPager makes the
        // indicator the pager's own page-change listener. The indicator then relays events here.
        mBannerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            
            @Override
            public void onPageSelected(int position)
            {
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // A drag on the last page with a zero pixel offset means the user is pulling past
                // the final banner. For example, with 4 items, position 3, offset 0 and state
                // DRAGGING, the news list opens and the look-detail row appears.
                if(position == mBannerList.size() -1){
                    //ViewPager在最后一页滑动的状态
                    if(positionOffsetPixels == 0 && currentPageScrollStatus==ViewPager.SCROLL_STATE_DRAGGING){
                        // Once a drag: it fires again for each move of the same drag
                        currentPageScrollStatus = ViewPager.SCROLL_STATE_IDLE;
                        // Shown together with the navigation so the row is visible when the user
                        // returns.
                        mCheckAllNewsView.setVisibility(View.VISIBLE);
                        startZiXunActivity();
                    }
                }else{
                    // Any page other than the last hides the look-detail row again.
                    mCheckAllNewsView.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Stores the state so onPageScrolled can tell a live drag from a settle, which
                // also reports offset 0.
                currentPageScrollStatus = state;
            }
        });
        
        // Taps carry the pager position, which clickBanner uses directly as an index into
        // mBannerList.
        mBannerViewPager.setOnPageClickListener(new ClickableViewPager.OnPageClickListener()
        {
            @Override
            public void onPageClick(ClickableViewPager clickableViewPager, int position)
            {
                clickBanner(position);
            }
        });
    }
    
    /**
     * Chooses the viewer from contentUrl. A URL containing ".pdf" anywhere, ignoring case (so
     * "Guide.PDF" matches), goes to ZiXunDetailsActivity under the "uri" extra. Anything else
     * opens WebActivity with the item's content text.
     */
    private void clickBanner(int position)
    {
        if(mBannerList.get(position).contentUrl.toLowerCase().contains(".pdf")){
            Intent intent = new Intent(mCtx, ZiXunDetailsActivity.class);
            intent.putExtra("uri", mBannerList.get(position).contentUrl);
            startActivity(intent);
        }else{
            Intent intent = new Intent(mCtx, WebActivity.class);
            intent.putExtra(Constants.EXTRA_INFO, mBannerList.get(position).content);
            startActivity(intent);
        }
    }
    
    /**
     * Requests the banner news list. With no network it only shows a toast and returns before any
     * dialog appears. Otherwise a progress dialog is shown, and every callback path dismisses it:
     * failure, success, server error and parse exception.
     */
    private void gainZiXunList()
    {
        if (!NetWrapper.isNetworkAvailable())
        {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        // The dialog is cancelable, so the user can close it without waiting for the request.
        dialogFragment.setCancelable(true);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "");
        
        String url = "https://www.music-training.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETNEWSLIST;
        
        Map<String, String> params = new HashMap<>();
        // start "0" and size "4" ask for the first page of at most four items, which become the
        // banner pages.
        params.put("showFlag", "2");
        params.put(Constants.PARM_START, "0");
        params.put(Constants.PARM_SIZE, "4");
        
        Log.d("TestData", "url is " + url);
        
        // The params map is handed to postAsyn as the request body, and results arrive through the
        // callback below.
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                // A network failure shows a toast, and the existing banner is left unchanged.
                Utils.showToast("获取失败，请检查");
                dialogFragment.dismissAllowingStateLoss();
            }
            
            @Override
            public void onResponse(String response)
            {
                Gson gson = new Gson();
                Log.d("TestData", "response is " + response);
                
                try
                {
                    // Malformed JSON, or a success flag with no data object, throws here. The
                    // catch below then only logs the exception and dismisses the dialog.
                    NewsInfoResponseResData resData = gson.fromJson(response,NewsInfoResponseResData.class);
                    
                    if (resData.isSuccess())
                    {
                        ArrayList<NewsInfoModel> bannerList = resData.data.newsList;
                        
                        // An empty list on success leaves the current banner as it is.
                        if (bannerList != null && bannerList.size() > 0)
                        {
                            updateBannerData(bannerList);
                        }        
                        dialogFragment.dismissAllowingStateLoss();
                    } else
                    {
                        // A server-side failure is shown as a message looked up from the response
                        // code.
                        Utils.showToast(ErrorMap.getErrorMessage(getActivity(), resData.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                } catch (Exception e)
                {
                    Log.d("TestData", "exception is " + e.toString());
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }

    /**
     * Login gate shared by the launchers: the cached user must exist and have a non-empty token.
     * Otherwise the login screen opens instead.
     */
    private void startSupremeCourseActivity(int type)
    {
        if (AppContext.getInstance().getUserInfo() != null && !TextUtils.isEmpty(AppContext.getInstance().getUserInfo().token)){
            Intent intent = new Intent(mCtx, SupremeCourseActivity.class);
            intent.putExtra(Constants.EXTRA_INFO, type);
            startActivity(intent);
        }else
        {
            startLoginActivity();
        }
        
    }
    
    /**
     * Listening exercises add a membership check after the login gate and pass the fixed train
     * type "TINGYIN".
     */
    private void startTingYinActivity(int category,String name,String newtrainType)
    { 
        if (AppContext.getInstance().getUserInfo() != null && !TextUtils.isEmpty(AppContext.getInstance().getUserInfo().token)){
            checkIsVip(category,name,"TINGYIN",newtrainType);
        }else
        {
            startLoginActivity();
        }
        
    }
    
    private void startShiChangActivity(int type)
    {
        if (AppContext.getInstance().getUserInfo() != null && !TextUtils.isEmpty(AppContext.getInstance().getUserInfo().token)){
            Intent intent = new Intent(mCtx, ShiChangActivity.class);
            intent.putExtra(Constants.EXTRA_INFO, type);
            startActivity(intent);
        }else
        {
            startLoginActivity();
        }
    }
    
    private void startJiBenYueLiActivity(int type)
    {
        if (AppContext.getInstance().getUserInfo() != null && !TextUtils.isEmpty(AppContext.getInstance().getUserInfo().token)){
            Intent intent = new Intent(mCtx, JiBenYueLiActivity.class);
            intent.putExtra(Constants.EXTRA_INFO, type);
            startActivity(intent);
        }else
        {
            startLoginActivity();
        }
    }
    
    private void startMoNiKaoShiActivity()
    {
        if (AppContext.getInstance().getUserInfo() != null && !TextUtils.isEmpty(AppContext.getInstance().getUserInfo().token)){
           // The mock-exam list takes no extras.
           startActivity(new Intent(mCtx, MoNiKaoShiListActivity.class));
        }else
        {
            startLoginActivity();
        }
    }
    
    private void startFaShengActivity(int type)
    {
        if (AppContext.getInstance().getUserInfo() != null && !TextUtils.isEmpty(AppContext.getInstance().getUserInfo().token)){
            Intent intent = new Intent(mCtx, FaShengActivity.class);
            intent.putExtra(Constants.EXTRA_INFO, type);
            startActivity(intent);
         }else
         {
             startLoginActivity();
         }
    }
    
    /**
     * The news list opens without any login check.
     */
    private void startZiXunActivity()
    {
        startActivity(new Intent(mCtx, ZiXunActivity.class));
    }
    
    private void startLoginActivity()
    {
        startActivity(new Intent(mCtx, LoginActivity.class));
    }

    /**
     * Decides access from the cached membership flag. Flag 1 or higher opens the exercise
     * directly. A flag below 1 with an empty endDate becomes -1, which offers the trial. A flag of
     * 0 with an endDate offers the purchase. For example, flag 0 with endDate "" becomes -1, and
     * the trial prompt appears.
     */
    private void checkIsVip(final int category,final String name,final String trainType,final String newtrainType)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        builder.setTitle("提醒");
        // This reads getUserInfo without a null check, so it relies on startTingYinActivity having
        // confirmed a logged-in user first.
        int flag = AppContext.getInstance().getUserInfo().getVipInfo().getFlag();
        
        // -1: never tried and not a member, so a free trial can be offered
        if(flag < 1 && TextUtils.isEmpty(AppContext.getInstance().getUserInfo().getVipInfo().getEndDate())){
            flag = -1;
        }
        
        if (flag >= 1)
        {
            // pushToBuy false sends the user straight to the training list.
            processTiaoZhuanTingYin(false, category,name,trainType,newtrainType);
        } else
        {
            if (flag == -1)
            {
                builder.setMessage("该内容为付费内容，您有两天的免费体验时间,是否体验?");
                
                builder.setPositiveButton("是", new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Accepting only requests the trial and does not open the exercise. The
                        // next tap on the tile runs this check again against the cached flag that
                        // addTry updated.
                        addTry();
                    }
                });
                
            } else if (flag == 0)
            {
                builder.setMessage("该内容为付费内容，请先充值会员，是否充值?");
                
                builder.setPositiveButton("是", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // pushToBuy true opens the membership purchase screen instead of the
                        // exercise.
                        processTiaoZhuanTingYin(true, category,name,trainType,newtrainType);
                    }
                });
            }
            
            // A null listener means "否" only closes the dialog.
            builder.setNegativeButton("否", null);
            builder.show();
        }
    }
    
    /**
     * Asks the server to start a trial for the cached user, sending uId and token. On success it
     * copies whichever of flag, coin, startDate and endDate appear in data.vipInfo into the cached
     * membership info. Keys that are missing keep their old values, and the network-failure path
     * dismisses the dialog without any message.
     */
    private void addTry()
    {
        if (!NetWrapper.isNetworkAvailable())
        {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getFragmentManager(), "");
        
        String url = "https://www.music-training.example/" + Constants.SERVER_BASE_PATH + "/mobile/user/addTry";
        
        Map<String, String> params = new HashMap<>();
        
        // Concatenating with "" turns the id into the string form the params map needs.
        params.put("uId", "" + AppContext.getInstance().getUserInfo().getuId());
        params.put("token", AppContext.getInstance().getUserInfo().getToken());
        
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                dialogFragment.dismissAllowingStateLoss();
            }
            
            @Override
            public void onResponse(String response)
            {
                Gson gson = new Gson();
                try
                {
                    // The body is parsed twice. It is first parsed as ResponseData for the success
                    // flag and code, then as a raw JSON tree to read the individual vipInfo
                    // fields.
                    ResponseData resData = gson.fromJson(response, ResponseData.class);
                
                    if (resData.isSuccess())
                    {
                        JsonElement dataElement = gson.fromJson(response, JsonElement.class);
                    
                        if (dataElement instanceof JsonObject)
                        {
                            JsonObject dataObject = ((JsonObject) dataElement).getAsJsonObject("data");
                            if (dataObject != null)
                            {
                                JsonObject vipInfoObject = dataObject.getAsJsonObject("vipInfo");
                                if (vipInfoObject.has("flag"))
                                {
                                    // The cached flag is what checkIsVip reads next, so storing it
                                    // here changes the next tile tap.
                                    int flag = vipInfoObject.get("flag").getAsInt();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setFlag(flag);
                                }
                            
                                if (vipInfoObject.has("coin"))
                                {
                                    int coin = vipInfoObject.get("coin").getAsInt();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setCoin(coin);
                                }
                            
                                // The dates are checked with isJsonNull because getAsString on a
                                // JSON null throws. A null date would otherwise abort the update
                                // midway, after flag and coin were already stored.
                                if (vipInfoObject.has("startDate") && !vipInfoObject.get("startDate").isJsonNull())
                                {
                                    String startDate = vipInfoObject.get("startDate").getAsString();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setStartDate(startDate);
                                }
                            
                                if (vipInfoObject.has("endDate") && !vipInfoObject.get("endDate").isJsonNull())
                                {
                                    String endDate = vipInfoObject.get("endDate").getAsString();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setEndDate(endDate);
                                }
                            }
                        }
                    
                        dialogFragment.dismissAllowingStateLoss();
                    } else
                    {
                        // mCtx is used here for the error lookup, whereas the news request's error
                        // path uses getActivity().
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, resData.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                }
                catch (Exception e)
                {
                    // Any parse or field-access error ends silently apart from closing the dialog.
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }
    
    /**
     * Starts either the purchase screen, with no extras, or the training list. The list receives
     * the title as "name", the category, newtrainType as "subCategory" and the train type.
     */
    private void processTiaoZhuanTingYin(boolean pushToBuy, int category, String name,String trainType,String newtrainType) {
        Intent intent ;
        
        if (pushToBuy) {
            intent = new Intent(mCtx, JoinVipActivity.class);
        }else 
        {
            intent = new Intent(mCtx, TrainListActivity.class);
            intent.putExtra("name",name);
            intent.putExtra("category",category);
            intent.putExtra("subCategory",newtrainType);
            intent.putExtra("trainType",trainType);
        }
        startActivity(intent);
    }

}
