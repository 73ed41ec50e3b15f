/*
 * Fetches a product's customization data over the network once, parses its "data" object into a
 * CustomBean on the view's thread, and hands it to the edit and custom presenters to build the
 * editing screen. The edit and custom presenters must be set through the chained setters before
 * loading, saving or restoring, because those paths call them without null checks. mCustomBean
 * acts as a loaded flag: while it is null, requests and callbacks proceed, and once set, new
 * requests and late callbacks do nothing. Saving and restoring copy the custom presenter's
 * per-side state, merged with the live drag layout and edit state, into a Bundle.
 */
package com.renvozo.meiyin.app.design.ui.base;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.renvozo.meiyin.app.design.ui.custom.CustomContract;
import com.renvozo.meiyin.app.design.ui.edit.EditContract;
import com.renvozo.meiyin.app.design.ui.edit.model.CustomState;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.BaseRequestCallback;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.MeiYinConfig;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BasePresenter implements BaseContract.Presenter {

    private static final String                  TAG = "BasePresenter";
    public static final  String                  PREF_TABLE = "custom_goods";
    private static final String                  SAVED_INSTANCE_STATE_CUSTOM           = "saved_instance_state_custom";
    private static final String                  SAVED_INSTANCE_IS_CONTENT_CHANGE      = "saved_instance_is_content_change";

    private static final String                  SAVED_INSTANCE_CURRENT_POSITION       = "saved_instance_current_side_position";
    private static final String                  SAVED_INSTANCE_MATERIAL_ENTRY         = "saved_instance_material_entry";

	private static final boolean                 DEG         = MeiYinConfig.isDebug();
	private final        BaseContract.View       mBaseView;
	/**
	 * Null until initDataAndLayout runs; the request method and both callback paths test it to
	 * decide whether to act.
	 */
	private              CustomBean              mCustomBean;

	private EditContract.Presenter mEditPresenter;
	private CustomContract.Presenter mCustomPresenter;

	public BasePresenter(BaseContract.View baseView) {
		mBaseView = baseView;
	}

	@Override
	public BaseContract.Presenter setEditPresenter(EditContract.Presenter presenter) {
		this.mEditPresenter = presenter;
		return this;
	}

	@Override
	public BaseContract.Presenter setCustomPresenter(CustomContract.Presenter presenter) {
		this.mCustomPresenter = presenter;
		return this;
	}

	@Override
	public void requestCustomGoods(String spu, int sideAreaCount) {
		// Requests only while nothing has loaded, so calls after a successful load do nothing.
		if (mCustomBean == null) {
			requestCustomGoods(spu, new CustomCallback(this));
		}
	}

	/**
	 * Static so other callers can reuse the same query with their own callback; goods_id carries
	 * the spu, and the material types are sent as one comma-separated list.
	 */
	public static void requestCustomGoods(String spu, BaseRequestCallback callback) {
		Map<String, String> params = new HashMap<>();
		params.put("goods_id", spu);
		params.put("goods_material_type", "template,sticker,art,freehand,album,text,pattern");

		// 异步网络请求拉取相关数据
		HttpClientUtil.getInstance().requestGetASync(ConstantApi.getCustomUrl(), params, callback);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read before building the state so the same side index is used for the merged entry and
		// for SAVED_INSTANCE_CURRENT_POSITION.
		int curSide = mCustomPresenter.getCurrentSidePosition();
		CustomState customState = mCustomPresenter.getCustomState();
		if (customState != null) {
			long[] ids = customState.getSelectedMaterialEntryIds();
			DragViewState[][] states = customState.getItemStates();
			// The custom entry is written only when both ids and states exist; otherwise restore
			// reads null for it and skips the edit-state restore.
			if (ids != null && states != null) {
				DragLayout.ItemState itemState = mCustomPresenter.getView().getState();
				CustomState newState = new CustomState(ids.length);
				// Arrays.copyOf on the two-dimensional states copies only the outer array, so the
				// per-side inner arrays are shared with the live state.
				newState.setSelectedMaterialEntryIds(Arrays.copyOf(ids, ids.length));
				newState.setItemStates(Arrays.copyOf(states, states.length));
				// The current side's slot is replaced by the drag layout's live state, then the
				// edit presenter's own saved state is added to that side.
				newState.setItemState(curSide, itemState);
				newState.addItemState(curSide, mEditPresenter.getSaveState());
				outState.putSerializable(SAVED_INSTANCE_STATE_CUSTOM, newState);
			}
		}
		// These three values are written even when the custom state was skipped.
		outState.putBoolean(SAVED_INSTANCE_IS_CONTENT_CHANGE, mCustomPresenter.getView().isContentChange());
		outState.putInt(SAVED_INSTANCE_CURRENT_POSITION, curSide);
		outState.putParcelable(SAVED_INSTANCE_MATERIAL_ENTRY, mEditPresenter.getCurrentMaterialEntry());

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		// Bundle.getInt returns 0 when the key is absent, so a bundle without it restores side 0.
		int curSide = savedInstanceState.getInt(SAVED_INSTANCE_CURRENT_POSITION);
		CustomState customState = (CustomState) savedInstanceState.getSerializable(SAVED_INSTANCE_STATE_CUSTOM);
		mCustomPresenter.setCustomState(customState);
		mCustomPresenter.getView().setContentChange(savedInstanceState.getBoolean(SAVED_INSTANCE_IS_CONTENT_CHANGE));
		// The edit state is restored only if the saved state holds an entry for the restored side.
		if (customState != null && customState.getItemStateForPosition(curSide) != null) {
			mEditPresenter.restoreEditState(customState.getItemStateForPosition(curSide));
		}
		// Reloads the SKU image and tells the view only when the restored side is valid and
		// differs from the side the custom presenter currently shows; true marks it as a saved
		// customization.
		if (curSide >= 0 && curSide != mCustomPresenter.getCurrentSidePosition()) {
			mCustomPresenter.refreshSkuImage(curSide, true);
			mCustomPresenter.getView().notifySideChanged(curSide);
		}
		// getParcelable returns null when no entry was saved, and that null is passed through as
		// is.
		mEditPresenter.setCurrentMaterialEntry((CustomBean.MaterialEntry) savedInstanceState.getParcelable(SAVED_INSTANCE_MATERIAL_ENTRY));
	}

	@Override
	public BaseContract.View getView() {
		return mBaseView;
	}

	@Override
	public void initDataAndLayout(CustomBean customBean) {
		// Set first, which marks data as loaded; the order then is progress bar, edit data, custom
		// init, and finally edit view, so custom init sees the materials already handed to the
		// edit presenter.
		mCustomBean = customBean;
		getView().setProgressBarVisible(true, true);
		mEditPresenter.initData(mCustomBean.materialEntryList);
		mCustomPresenter.init();
		mEditPresenter.initView();
	}

	/**
	 * The presenter is handed to the base callback, which passes it back as the first argument of
	 * each callback method.
	 */
	private static class CustomCallback extends BaseRequestCallback<BasePresenter> {

        public CustomCallback(BasePresenter presenter) {
            super(presenter);
        }

        @Override
        public void onFailure(BasePresenter presenter, Call call, IOException exception) {
            // A failure after data has already loaded is ignored.
            if (presenter.mCustomBean == null){
                exception.printStackTrace();
                onError(presenter);
            }
        }

        @Override
        public void onResponse(final BasePresenter presenter, Call call, Response response) throws IOException {
            if (presenter.mCustomBean != null){
                return;
            }
            // A missing response or body is treated as a network error.
            if (response == null || response.body() == null) {
                onError(presenter);
                return;
            }
            // The body can be read only once, so its text is kept in jsonData.
            String jsonData = response.body().string();
            if (!TextUtils.isEmpty(jsonData)) {
                if (DEG) {
                    TraceLog.d(TAG + ":network", "获取的资源数据：" + jsonData);
                }
                JSONObject obj;
                try {
                    obj = new JSONObject(jsonData);
                    // getJSONObject throws JSONException when "data" is missing or not an object;
                    // that is caught below and falls through to onError.
                    final JSONObject data = obj.getJSONObject("data");
                    if (!TextUtils.isEmpty(data.toString())) {
                        // Gson parsing and layout setup run in the posted task and only while the
                        // view is still active; the return skips the error path.
                        presenter.mBaseView.post(() -> {
                            if (presenter.mBaseView.isActive()) {
                                Gson gson = new Gson();
                                CustomBean customBean = gson.fromJson(data.toString(), CustomBean.class);
                                presenter.initDataAndLayout(customBean);
                            }
                        });
                        return;
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            onError(presenter);
        }

        /**
         * Posts to the view's thread and shows the network error and tells the custom presenter
         * only if the view is still active.
         */
        private void onError(BasePresenter presenter){
            if (DEG) {
                TraceLog.d(TAG + ":network", "error request");
            }
            presenter.mBaseView.post(() -> {
                if (presenter.mBaseView.isActive()) {
                    presenter.mBaseView.setNetworkErrorVisible(true);
                    presenter.mCustomPresenter.onError();
                }
            });
        }
    }

    /**
     * Joins the customElementData of every state on every side with ";", skipping null side arrays
     * and null data, and drops the trailing separator; for example, sides [[x, null], [y]] give
     * "x;y". Returns null for null or empty input, or when nothing was collected.
     */
    public static String getCustomElementData(DragViewState[][] states) {
        if (states == null || states.length <= 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (DragViewState[] item : states) {
            if (item != null) {
                for (DragViewState state : item) {
                    if (state.customElementData != null) {
						builder.append(state.customElementData).append(";");
					}
                }
            }
        }

        if (builder.length() > 0) {
            return builder.toString().substring(0, builder.toString().length() - 1);
        }
        return null;
    }
}
