/*
 * Holds one shared list of time zones fetched from the server, plus the index of the selected
 * zone. fetchZones requests the zones with an auth token and retries once with a refreshed token
 * on a 401. On the main thread it appends the results, computes the offset bounds and selects the
 * zone that best matches the device's local time zone. The listener, if set, is told when loading
 * completes. Callers then read the selection or label strings, or pick a zone by ID or index;
 * reset empties everything and drops the listener.
 */
package com.ge.haierapp.applianceUi;

import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.jsonstructure.schedule.TimeZoneItemData;
import com.ge.commonframework.https.jsonstructure.schedule.TimeZoneListData;
import com.ge.haierapp.timezone.TimeZoneInfo;
import com.ge.haierapp.utils.ApplianceService;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;

/**
 * Singleton holding the list of time zones and the selected one.
 * <p/>
 * Use getInstance to get the singleton
 */
public class ZoneManager {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static ZoneManager instance = new ZoneManager();

    protected ArrayList<TimeZoneInfo> zones;
    /**
     * -1 means nothing is selected, as after construction or reset.
     */
    protected int selectedIndex;
    private ZoneLoadListener callback;
    private int lastOffset;
    private int firstOffset;
    private int midOffset;

    private ZoneManager() {
        zones = new ArrayList<TimeZoneInfo>();
        selectedIndex = -1;
        lastOffset = 0;
        firstOffset = 0;
        midOffset = 0;
    }

    public static ZoneManager getInstance() {
        return instance;
    }

    /**
     * Reads the first and last entries, so it needs at least one zone. Example: first -5 and last
     * 5 give |10|/2 = 5, then 5+5+12 = 22, which is above 12 and becomes 0. First -10 and last -5
     * give (int)2.5 = 2, then 2-5+12 = 9, which stays 9.
     */
    private void computeOffsets() {
        firstOffset = zones.get(0).gmtOffset;
        lastOffset = zones.get(zones.size() - 1).gmtOffset;
        midOffset = (int) (Math.abs(lastOffset - firstOffset) / 2.0) + lastOffset + 12;
        if (midOffset > 12)
            midOffset = midOffset - 22;
    }

    private void selectDefaultZone() {
        selectLocalZone();
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setCallback(ZoneLoadListener callback) {
        this.callback = callback;
    }

    /**
     * The first zone whose name equals zoneId wins; with no match, the previous selection is kept.
     */
    public void selectById(String zoneId) {
        for (int i = 0; i < zones.size(); ++i) {
            if (zones.get(i).timezoneName.equals(zoneId)) {
                selectedIndex = i;
                break;
            }
        }
    }

    public void clearCallback() {
        this.callback = null;
    }

    /**
     * When nothing valid is selected, the caller gets a fresh empty TimeZoneInfo rather than null.
     */
    public TimeZoneInfo getSelectedZone() {
        if (selectedIndex >= 0 && selectedIndex < zones.size()) {
            return zones.get(selectedIndex);
        } else {
            return new TimeZoneInfo();
        }
    }

    /**
     * With zones already loaded, this re-selects the local zone and overwrites any manual
     * selection.
     */
    public void refresh() {
        if (zones.isEmpty()) {
            fetchZones();
        } else {
            selectDefaultZone();
        }
    }

    public void selectLocalZone() {
        boolean found = false;
        TimeZone timeZone = TimeZone.getDefault();
        String localTimeZone = timeZone.getID();
        // The conversion truncates toward zero, so +5:30 becomes 5 and -3:30 becomes -3.
        int localGMT = (int) TimeUnit.HOURS.convert(timeZone.getRawOffset(), TimeUnit.MILLISECONDS);

        for (int i = 0; i < zones.size(); ++i) {
            if (zones.get(i).timezoneName.equals(localTimeZone)) {
                selectedIndex = i;
                found = true;
                break;
            }
        }

        if (!found) {
            for (int i = 0; i < zones.size(); ++i) {
                if (zones.get(i).gmtOffset == localGMT) {
                    selectedIndex = i;
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            // Example: with first -10 and mid 9, a local offset of 3 selects index 0, while 10 or
            // -10 selects the last zone.
            if (firstOffset < localGMT && localGMT < midOffset) {
                selectedIndex = 0;
            } else {
                selectedIndex = zones.size() - 1;
            }
        }
    }

    public String[] getZoneNames() {
        String[] names = new String[zones.size()];
        for (int i = 0; i < zones.size(); ++i) {
            TimeZoneInfo zoneInfo = zones.get(i);
            // %02d pads to two characters including the sign, so 3 gives "(GMT03:00)", 10 gives
            // "(GMT10:00)" and -5 gives "(GMT-5:00)".
            names[i] = String.format("(GMT%02d:00)\n%s", zoneInfo.gmtOffset, zoneInfo.timezoneName);
        }
        return names;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getSelectedLabel() {
        TimeZoneInfo zoneInfo = getSelectedZone();
        return String.format("GMT%02d:00\n%s", zoneInfo.gmtOffset, zoneInfo.timezoneName);
    }

    /**
     * Also drops the listener, so a later fetch notifies no one until setCallback is called again.
     */
    public void reset() {
        zones.clear();
        selectedIndex = -1;
        lastOffset = 0;
        firstOffset = 0;
        midOffset = 0;
        clearCallback();
    }

    public void fetchZones() {

        ApplianceService.getAuthToken()
                .flatMap(new rx.functions.Func1<String, Observable<TimeZoneListData>>() {
                    public Observable<TimeZoneListData> call(String authToken) {
                        return HttpManager.getInstance().getTimeZone(authToken);
                    }
                })
                .onErrorResumeNext(new rx.functions.Func1<Throwable, Observable<TimeZoneListData>>() {
                    public Observable<TimeZoneListData> call(Throwable error) {
                        // Only a 401 triggers the token refresh and a single retry; any other
                        // status passes the error on to onError.
                        int status = HttpManager.getInstance().getStatusCode(error);
                        // On an expired token, refresh it and retry once
                        if (status == 401) {
                            return ApplianceService.refreshToken().flatMap(new rx.functions.Func1<String, Observable<TimeZoneListData>>() {
                                public Observable<TimeZoneListData> call(String authToken) {
                                    return HttpManager.getInstance().getTimeZone(authToken);
                                }
                            });
                        }

                        return Observable.error(error);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    // Reached only on success; after an error the listener is not notified.
                    public void onCompleted() {
                        if (callback != null) {
                            callback.onLoaded();
                        }
                    }

                    public void onError(Throwable e) {
                        HttpManager.getInstance().getStatusCode(e);
                    }

                    public void onNext(Object data) {
                        addTimeZones((TimeZoneListData) data);
                    }

                    // New zones are appended to any already held, then the offsets and the default
                    // selection are recomputed from the whole list.
                    private void addTimeZones(TimeZoneListData data) {
                        List<TimeZoneItemData> itemList = data.items;
                        if (itemList != null && itemList.size() > 0) {
                            for (int i = 0; i < itemList.size(); ++i) {
                                TimeZoneItemData itemData = itemList.get(i);
                                TimeZoneInfo zoneInfo = new TimeZoneInfo(itemData);
                                zones.add(zoneInfo);
                            }
                        }

                        computeOffsets();
                        selectDefaultZone();
                    }
                });

    }

    public interface ZoneLoadListener {
        public void onLoaded();
    }
}
