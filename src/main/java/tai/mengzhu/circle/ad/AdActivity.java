package tai.mengzhu.circle.ad;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

/**
 * Base of the app's screens: sets the layout from getLayoutId(), binds the views with ButterKnife,
 * then calls initViews().
 *
 * <p>Stand-in for the ad step: showAd() is where an ad service would show an ad before the page's
 * action. No ad service is named in the code and none is rebuilt here, so showAd() goes straight
 * on to onPageShown(), the hook for "ad done".
 */
public abstract class AdActivity extends AppCompatActivity {

    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        context = this;
        ButterKnife.bind(this);
        initViews();
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected void showAd() {
        onPageShown();
    }

    protected void onPageShown() {
    }
}
