/*
 * Holds validated limits for one location request: how old a cached fix may be, how long to wait,
 * and the worst accuracy value accepted.
 */
package app.delivery.ui;

//对一次定位请求的质量要求进行配置。
//核心思想是：
// 1.如果设备刚定位过，且距离现在不太久，又满足精度要求，就直接复用缓存结果；
// 2.否则再发起一次新的定位请求。
public final class LocationOptions {
    //最大可接受定位缓存时间
    public final long maxAge;
    //单次请求超时时间
    public final long timeout;
    //最低可接受定位精度
    public final float accuracy;

    public LocationOptions() {
        this(5000L, 10000L, 50F);
    }

    //构造定位质量配置,对字段做合法性校验。
    public LocationOptions(long maxAge, long timeout, float accuracy) {
        // Accepted ranges are maxAge 0 to 60000 ms, timeout 1000 to 60000 ms, and accuracy finite
        // and in (0, 500]. The defaults are 5000, 10000 and 50.
        if (maxAge < 0 || maxAge > 60000L || timeout < 1000L || timeout > 60000L
                || Float.isInfinite(accuracy) || Float.isNaN(accuracy)
                || accuracy <= 0 || accuracy > 500F) {
            throw new IllegalArgumentException("Invalid location quality options");
        }
        this.maxAge = maxAge;
        this.timeout = timeout;
        this.accuracy = accuracy;
    }
}
