/*
 * Grid or list adapter that loads each CallModel's image URL into the item's R.id.img view with
 * Glide.
 */
package tai.mengzhu.circle.adapter;

import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.moni.dihua.jiqi.R;

import tai.mengzhu.circle.entity.CallModel;

public class Tab2xcAdapter extends BaseQuickAdapter<CallModel, BaseViewHolder> {

    public Tab2xcAdapter() {
        super(R.layout.item_tab2xc);
    }


    @Override
    protected void convert(@NonNull BaseViewHolder holder, CallModel item) {
        // The launcher icon shows as the placeholder until the remote image loads.
        Glide.with(getContext()).load(item.img).placeholder(R.mipmap.ic_launcher).into((ImageView) holder.findView(R.id.img));
    }

}
