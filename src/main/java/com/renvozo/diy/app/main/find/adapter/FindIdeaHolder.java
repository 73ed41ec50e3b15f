package com.renvozo.diy.app.main.find.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.diy.app.main.find.bean.IdeaBean;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;

public class FindIdeaHolder extends RecyclerBaseHolder {

    private ImageView coverView;
    private TextView titleView;
    private TextView contentView;
    private TextView commentCountView;
    private TextView commentDescView;


    /**
     * Child views are looked up once per holder and reused on every rebind.
     */
    public FindIdeaHolder(View itemView) {
        super(itemView);
        coverView = (ImageView) itemView.findViewById(R.id.find_top_iv);
        titleView = (TextView) itemView.findViewById(R.id.find_title_tv);
        contentView = (TextView) itemView.findViewById(R.id.find_content_tv);
        commentCountView = (TextView) itemView.findViewById(R.id.find_comment_count);
        commentDescView = (TextView) itemView.findViewById(R.id.find_comment_desc);
    }

    public void bindIdea(IdeaBean ideaBean,int position) {

        // Runs on every bind, so a recycled row scrolled back into view logs again, on top of the
        // fragment's own logVisibleSurveys events.
        MeiYin.logEvent("mtdz_tabpage_explore_survey_show", "调查ID", ideaBean.investigateId);
        // The placeholder shows until the cover loads, and dontTransform skips Glide's default
        // transformations.
        Glide.with(coverView.getContext())
                .load(ideaBean.coverUrl)
                .apply(new RequestOptions().placeholder(R.drawable.find_default).dontTransform())
                .into(coverView);
        titleView.setText(ideaBean.title);
        contentView.setText(ideaBean.description);
        // participated takes priority: once the user has joined, the count is shown even when type
        // is "1".
        if (ideaBean.isNewIdea() && !ideaBean.participated) {
            commentCountView.setText(R.string.find_new_idea);
            commentDescView.setText(R.string.find_i_want_participate);
        } else {
            // participantCount fills the format argument of find_participate_comment_count.
            commentCountView.setText(contentView.getContext().getResources().getString(R.string.find_participate_comment_count, ideaBean.participantCount));
            commentDescView.setText(R.string.find_participate_comment_desc);
        }
    }

    @Override
    public void bindData(Object data,int pos) {
        bindIdea((IdeaBean) data,pos);
    }

}
