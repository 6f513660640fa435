/*
 * Holds one image URL per item. getData builds the fixed sample list that adapters such as
 * Tab2xcAdapter display.
 */
package tai.mengzhu.circle.entity;

import java.util.ArrayList;
import java.util.List;

public class CallModel {
    public CallModel(String img) {
        this.img = img;
    }

    public String img;

    /**
     * Returns a new mutable list on each call, so callers may change it freely. It always holds
     * the same ten remote image URLs in the same order. Their query parameters carry the image
     * width and height.
     */
    public static List<CallModel> getData() {

        List<CallModel> ret = new ArrayList<>();
        ret.add(new CallModel("https://img1.baidu.com/it/u=2950868493,293460746&fm=253&fmt=auto&app=138&f=JPG?w=407&h=657"));
        ret.add(new CallModel("https://img0.baidu.com/it/u=178552146,2257470300&fm=253&fmt=auto&app=138&f=JPEG?w=275&h=458"));
        ret.add(new CallModel("https://img0.baidu.com/it/u=3177724972,3318298774&fm=253&fmt=auto&app=138&f=PNG?w=327&h=531"));
        ret.add(new CallModel("https://img1.baidu.com/it/u=1566583447,1035031238&fm=253&fmt=auto&app=138&f=JPEG?w=260&h=493"));
        ret.add(new CallModel("https://img1.baidu.com/it/u=2195162892,4020154557&fm=253&fmt=auto?w=500&h=770"));
        ret.add(new CallModel("https://img2.baidu.com/it/u=2973523578,4108728018&fm=253&fmt=auto&app=138&f=JPEG?w=400&h=596"));
        ret.add(new CallModel("https://img0.baidu.com/it/u=3547352360,2121798181&fm=253&fmt=auto&app=138&f=PNG?w=282&h=500"));
        ret.add(new CallModel("https://img1.baidu.com/it/u=4037544433,131435006&fm=253&fmt=auto&app=138&f=JPEG?w=500&h=889"));
        ret.add(new CallModel("https://img2.baidu.com/it/u=3562937741,3280279973&fm=253&fmt=auto&app=138&f=JPEG?w=456&h=760"));
        ret.add(new CallModel("https://img0.baidu.com/it/u=2224496464,1346550478&fm=253&fmt=auto&app=138&f=JPEG?w=500&h=804"));


        return ret;
    }
}
