/*
 * Shows CallModel.getData() as a two-column grid. AdActivity's onCreate sets the activity_gallery
 * layout and then calls initViews(), which gives the list a GridLayoutManager and a filled
 * Tab2xcAdapter.
 */
package tai.mengzhu.circle.activty;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.moni.dihua.jiqi.R;

import tai.mengzhu.circle.ad.AdActivity;
import tai.mengzhu.circle.adapter.Tab2xcAdapter;
import tai.mengzhu.circle.entity.CallModel;

/**
 * The image gallery: CallModel.getData()'s images in a two-column grid.
 */
public class GalleryActivity extends AdActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_gallery;
    }

    @Override
    protected void initViews() {
        RecyclerView list = findViewById(R.id.list);
        // AdActivity.onCreate assigns context before it calls initViews, so context is already set
        // here.
        list.setLayoutManager(new GridLayoutManager(context, 2));
        Tab2xcAdapter adapter = new Tab2xcAdapter();
        adapter.setList(CallModel.getData());
        list.setAdapter(adapter);
    }
}
