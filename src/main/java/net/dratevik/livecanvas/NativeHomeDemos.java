/*
 * A fixed catalogue of home-screen demo entries, each pairing a title and short detail with a
 * media URL, a poster image URL, a source label and a flag for animated-image media. APPAREL is
 * exposed on its own and is also the first element of ALL, so both refer to the same instance.
 */
package net.dratevik.livecanvas;

final class NativeHomeDemos {
    /**
     * Both prefixes are joined to paths that are already percent-encoded, so any appended path
     * must stay encoded too.
     */
    private static final String MEDIA = "https://dwg-aigc-paas.oss-cn-hangzhou.aliyuncs.com/zhangsan-%E3%80%90%E9%87%8D%E8%A6%81%E8%AF%AF%E5%88%A0%E3%80%91/%E5%AE%98%E7%BD%91%E7%B4%A0%E6%9D%90/%E9%A6%96%E9%A1%B5/%E7%9B%B4%E6%92%AD%E6%95%B0%E5%AD%97%E4%BA%BA%E6%AD%A3%E7%A1%AE/";
    private static final String SENSE = "https://www.senseavatar.com/upload/";
    static final Demo APPAREL = new Demo("服饰带货", "看主播讲解与商品展示", MEDIA + "%E6%96%90%E4%B9%90.mp4", SENSE + "2025-11/176362665559657000.png", "商汤数字人官网", false);

    /**
     * Entries flagged true point at .gif files under the gif folder; the others point at .mp4
     * videos.
     */
    static final Demo[] ALL = {
            APPAREL,
            new Demo("本地生活", "看主播介绍优惠与服务", MEDIA + "%E7%BE%8E%E5%9B%A2.mp4", SENSE + "2025-11/176362787889196100.png", "商汤数字人官网", false),
            new Demo("护肤带货", "看产品与主播同屏呈现", MEDIA + "gif/%E6%8A%A4%E8%82%A4-%E4%BC%AF%E7%89%B9%E5%B0%8F%E8%9C%9C%E8%9C%82.gif", SENSE + "2026-07/178548755156388500.gif", "商汤数字人官网", true),
            new Demo("家居带货", "看家居商品的直播布局", MEDIA + "gif/%E5%AE%B6%E5%B1%85-MUJI%E5%AE%B6%E5%B1%85.gif", SENSE + "2026-07/178548976861852700.gif", "商汤数字人官网", true),
            new Demo("鞋服带货", "看不同商品的展示方式", MEDIA + "gif/%E9%9E%8B%E6%9C%8D-%E7%99%BE%E4%B8%BD.gif", SENSE + "2026-07/178547230540243300.gif", "商汤数字人官网", true),
            new Demo("知识讲解", "看数字主播的讲解效果", "https://s3.cn-north-1.jdcloud-oss.com/jdcloud-portal/www.jcloud.com/320789d7-777e-44e0-8724-f47158755d7e20241031153615.mp4", "https://s3.cn-north-1.jdcloud-oss.com/jdcloud-portal/video/b5f62e90-2e29-4905-a421-35c17742daf120241031162251.png", "京东云官网", false)
    };

    /**
     * animatedImage separates GIF media from video media; poster is a separate still or animated
     * image for the same entry.
     */
    record Demo(String title, String detail, String url, String poster, String source, boolean animatedImage) {}

    private NativeHomeDemos() {}
}
