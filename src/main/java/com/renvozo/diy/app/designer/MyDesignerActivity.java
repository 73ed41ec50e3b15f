/*
 * Lists the designers the user follows and lets each one be followed or unfollowed. pullData
 * requests the list, and DesignerListCallback parses it with Gson, marks every entry as followed
 * and installs a DesignerAdapter on the UI thread, or shows the empty tip. Each row's follow
 * button goes through login, plus a confirmation dialog when unfollowing, before
 * FollowLoginCallback sends the request and, on success, flips both the button and the bean.
 * clickedPosition records the last tapped row, so a FollowEvent from the event bus updates that
 * row's flag through a partial refresh.
 */
package com.renvozo.diy.app.designer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.renvozo.diy.app.designer.event.FollowEvent;
import com.renvozo.diy.widget.FollowButton;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.bean.DesignerBean;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.ImageUrlUtil;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MyDesignerActivity extends MeiYinBaseActivity {
    private RecyclerView recyclerView;
    private DesignerAdapter adapter;
    /**
     * Index of the row whose body or follow button was last tapped; onFollowChanged writes the
     * event's state into this row. It starts at 0 until a tap happens.
     */
    private int clickedPosition;

    public MyDesignerActivity() {
        super();
        // Set in the constructor so the event bus flags already hold before any lifecycle callback
        // runs; onFollowChanged only receives events through that registration.
        mEventBusLastLong = true;
        mEventBusOn = true;
    }

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MyDesignerActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int getEmptyDataLayoutId() {
        return R.layout.designer_empty_layout;
    }

    @Override
    protected String getPageName() {
        return "my-designer";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_layout);
        initToolBar(R.id.common_list_toolbar, getString(R.string.designer_my_followed));

        recyclerView = (RecyclerView) findViewById(R.id.common_list_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The list is fetched once per creation, and adapter stays null until the response
        // arrives, which is why onFollowChanged checks it.
        pullData();
    }

    /**
     * Runs on the main thread, so it can touch the adapter directly. With 3 rows and
     * clickedPosition 5, the bounds check drops the event. The "follow" payload sends the rebind
     * through bindPartial, which only resets the button instead of reloading the avatar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        if (adapter == null || adapter.getData() == null) {
            return;
        }
        if (clickedPosition < adapter.getData().size()) {
            adapter.getData().get(clickedPosition).follow = event.following ? 1 : 0;
            adapter.notifyItemChanged(clickedPosition, "follow");
        }
    }

    @Override
    protected void pullData() {
        // No query parameters are needed; the result is handled by DesignerListCallback, which
        // builds the adapter.
        HttpClientUtil.getInstance().requestGetASync(
                ConstantApi.getFollowedDesignerListUrl(),
                null, new DesignerListCallback());
    }

    /**
     * Keeps the server's list by reference, and getData hands out that same list, so follow
     * changes written into the beans show up on the next bind.
     */
    private class DesignerAdapter extends RecyclerView.Adapter {
        private OnItemClickListener listener;

        private Context context;
        private List<DesignerBean> items;

        DesignerAdapter(Context context, List<DesignerBean> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows rather than throwing.
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     int position) {
            bindHolder((DesignerViewHolder) holder, position);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                     int position,
                                     @NonNull List payloads) {
            // RecyclerView calls this overload whenever it binds; bindPartial decides between a
            // button-only refresh and a full bind.
            bindPartial((DesignerViewHolder) holder, position, payloads);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            return createHolder(parent, viewType);
        }

        public DesignerViewHolder createHolder(ViewGroup parent, int viewType) {
            DesignerViewHolder viewHolder = new DesignerViewHolder(LayoutInflater
                    .from(context)
                    .inflate(R.layout.designer_list_item, parent, false));
            // The listener is read here, so it must be set before holders are created;
            // onListLoaded calls setListener before setAdapter, so every holder gets it.
            viewHolder.setListener(listener);
            return viewHolder;
        }

        public List<DesignerBean> getData() {
            return items;
        }

        public void bindHolder(DesignerViewHolder holder, int position) {
            holder.bindData(items.get(position), position);
        }

        public void bindPartial(DesignerViewHolder holder, int position,
                                @NonNull List<Object> payloads) {
            // A non-empty payload, such as "follow" from onFollowChanged, means only the follow
            // state changed.
            if (!payloads.isEmpty()) {
                //only refresh the follow button on partial binding.
                holder.followButton.setFollowing(items.get(position).follow == 1);
                return;
            }

            // With no payloads, RecyclerView's default three-argument bind falls back to the
            // two-argument onBindViewHolder, so the row gets a full bindHolder.
            super.onBindViewHolder(holder, position, payloads);
        }

        public void setListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    private class DesignerViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TextView nameView;
        private TextView infoView;
        private FollowButton followButton;
        private View vipIcon;
        private View divider;

        /**
         * 45dp converted to pixels, used to request an avatar image no wider than the view.
         */
        private final int avatarSize = DimenUtil.dp2px(45.0F);
        private OnItemClickListener listener;

        DesignerViewHolder(View itemView) {
            super(itemView);
            // Set once per holder, but listener is read at click time, so a later setListener
            // still takes effect; getAdapterPosition gives the row's current index.
            itemView.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onItemClick(view, getAdapterPosition());
                }
            });

            avatar = (ImageView) itemView.findViewById(R.id.designer_list_avatar_iv);
            nameView = (TextView) itemView.findViewById(R.id.designer_list_name_tv);
            infoView = (TextView) itemView.findViewById(R.id.designer_list_info_tv);
            followButton = (FollowButton) itemView.findViewById(R.id.designer_list_follow_btn);
            vipIcon = itemView.findViewById(R.id.designer_list_vip_iv);
            divider = itemView.findViewById(R.id.design_list_divide_line);
        }

        void setListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        void bindData(DesignerBean designer, int position) {
            // Loads the avatar scaled to avatarSize, cross-fades it in, crops it to a circle and
            // shows default_avatar_bg until it loads.
            Glide.with(avatar)
                    .load(ImageUrlUtil.getMaxWidthImageUrl(
                            designer.avatar, avatarSize, true))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions
                            .placeholderOf(R.drawable.default_avatar_bg)
                            .circleCrop())
                    .into(avatar);
            nameView.setText(designer.name);
            infoView.setText(getString(R.string.designer_info, designer.authentication));
            followButton.setFollowing(designer.follow == 1);
            // A new listener is attached on every bind so that it captures this bind's designer
            // and position, since holders are recycled.
            followButton.setOnClickListener(button -> {
                // Repeated taps are dropped while isProcessing(500L) reports true.
                if (isProcessing(500L)) {
                    return;
                }

                if (!NetworkUtils.isNetworkAvailable(MyDesignerActivity.this)) {
                    CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                    return;
                }

                // Unfollowing asks for confirmation first, while following goes straight to login.
                // FollowLoginCallback reads the button's state again at request time to pick the
                // endpoint.
                if (followButton.isFollowing()) {
                    new AlertDialog.Builder(MyDesignerActivity.this)
                            .setTitle(R.string.meiyin_prompt)
                            .setMessage(R.string.designer_unfollow_tips)
                            .setNegativeButton(R.string.meiyin_cancel, null)
                            .setPositiveButton(R.string.meiyin_ok, (dialog, which) -> MeiYin
                                    .loginTo(MyDesignerActivity.this,
                                            new FollowLoginCallback(MyDesignerActivity.this,
                                                    followButton, designer)))
                            .create()
                            .show();
                } else {
                    MeiYin.loginTo(MyDesignerActivity.this,
                            new FollowLoginCallback(MyDesignerActivity.this,
                                    followButton, designer));
                }

                // Recorded as soon as the tap is handled, even if the dialog is later cancelled.
                clickedPosition = position;
            });

            // With 4 rows, position 3 hides its divider; the else branch is needed because a
            // recycled holder may have been the last row before.
            if (position == adapter.getItemCount() - 1) {
                //hide divide line when it's the last item.
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static, so it holds no implicit activity reference. The activity goes to the base class and
     * comes back as the object in onLoginSuccess, and the button and bean are kept to update after
     * the request succeeds.
     */
    private static class FollowLoginCallback extends BaseLoginFinishCallback {
        private FollowButton button;
        private DesignerBean designer;

        public FollowLoginCallback(MyDesignerActivity activity,
                                   FollowButton button,
                                   DesignerBean designer) {
            super(activity);
            this.button = button;
            this.designer = designer;
        }

        public void requestFollow(MyDesignerActivity activity) {
            if (activity.isFinishing()) {
                return;
            }

            Map<String, String> params = new ArrayMap<>();
            params.put("author_uid", designer.uid);
            // A button currently showing "following" sends the unfollow request, and any other
            // state sends the follow request.
            String followUrl = button.isFollowing() ? ConstantApi.getUnfollowDesignerUrl()
                    : ConstantApi.getFollowDesignerUrl();

            HttpClientUtil.getInstance().requestGetASync(followUrl, params,
                    new Callback() {
                        // The HTTP callback may run off the main thread, so the toast is posted
                        // with runOnUiThread and skipped once the activity is finishing.
                        private void showNetworkError() {
                            if (activity.isFinishing()) {
                                return;
                            }
                            activity.runOnUiThread(() -> CustomToast
                                    .getInstance().show(R.string.meiyin_error_network_toast));
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            showNetworkError();
                        }

                        @Override
                        public void onResponse(Call call,
                                               Response response)
                                throws IOException {
                            // When the activity is finishing, the response is closed to release
                            // its connection and nothing else happens.
                            if (activity.isFinishing()) {
                                if (response != null && response.body() != null) {
                                    response.close();
                                }
                                return;
                            }

                            if (response != null) {
                                ResponseBody body = response.body();
                                if (body != null) {
                                    // Reads the whole body into a string, which consumes it.
                                    String json = body.string();
                                    if (!TextUtils.isEmpty(json)) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(json);
                                            // Only code 0 toggles the state. JSONObject.optInt
                                            // returns 0 when "code" is missing, so a body without
                                            // it also counts as success. Any other code returns at
                                            // the end of this block with no toast.
                                            if (jsonObject.optInt("code") == 0) {
                                                activity.runOnUiThread(() -> {
                                                    //设置为其反状态
                                                    button.toggleFollowing();
                                                    // The bean is updated from the button after the
                                                    // toggle, so later full binds show the new state.
                                                    designer.follow =
                                                            button.isFollowing() ? 1 : 0;
                                                });
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // Malformed JSON is reported with the same network
                                            // toast.
                                            showNetworkError();
                                        }
                                        return;
                                    }
                                }
                            }
                            // A null response, a null body or an empty body all end up here.
                            showNetworkError();
                        }
                    });
        }

        @Override
        public void onLoginSuccess(Object object) {
            // The cast assumes the login result object is the activity that was passed to the
            // constructor.
            requestFollow((MyDesignerActivity) object);
        }
    }

    /**
     * Gson fills designers from the JSON "list" array.
     */
    private class DesignerListResponse {
        @SerializedName("list")
        public List<DesignerBean> designers;
    }

    private class DesignerListCallback extends BaseRequestCallback {

        protected DesignerListResponse parseBody(String json, Gson gson) {
            return gson.fromJson(json, DesignerListResponse.class);
        }

        protected void onListLoaded(DesignerListResponse liteAlbumResponse) {
            // The response is dropped if the activity is closing, so no adapter is built for it.
            if (MyDesignerActivity.this.isFinishing()) {
                return;
            }

            // A null response, a missing list and an empty list all show the layout from
            // getEmptyDataLayoutId.
            if (liteAlbumResponse == null || liteAlbumResponse.designers == null
                || liteAlbumResponse.designers.isEmpty()) {
                MyDesignerActivity.this.setEmptyDataTipVisible(true);
                return;
            }

            MyDesignerActivity.this.runOnUiThread(() -> {
                for (DesignerBean designer : liteAlbumResponse.designers) {
                    // The list only contains followed designers, so each bean is marked followed
                    // whatever the server sent.
                    designer.follow = 1;
                }

                adapter = new DesignerAdapter(MyDesignerActivity.this,
                        liteAlbumResponse.designers);
                // A row tap opens DesignerActivity for that bean and records the position so that
                // a later FollowEvent is applied to this row.
                adapter.setListener((view, position) -> {
                    if (isProcessing(500L)) {
                        return;
                    }

                    DesignerActivity.start(MyDesignerActivity.this,
                            adapter.getData().get(position));
                    clickedPosition = position;
                });
                recyclerView.setAdapter(adapter);
            });
        }

        @Override
        protected void onResponseSuccess(Object object) {
            // The base callback passes here the object that parseServerResponse returned, so the
            // cast holds.
            onListLoaded((DesignerListResponse) object);
        }

        @Override
        protected Object parseServerResponse(String json, Gson gson) {
            return parseBody(json, gson);
        }
    }

    /**
     * Row-tap callback, which receives the tapped view and its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
