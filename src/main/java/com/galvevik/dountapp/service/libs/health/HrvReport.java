/*
 * Builds one day's HRV profile. The constructor feeds every stored HRV hex string for the query
 * day through handleHex. Its onHrv callback files one sample per quarter-hour key, and a later
 * sample replaces an earlier one with the same key. aggregateHourly then lays the samples out as
 * 96 slots, four per hour in time order, with zeros for empty slots. getValues and getAverage
 * report the third value of each slot.
 */
package com.galvevik.dountapp.service.libs.health;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class HrvReport extends RecordHandler
{

    // 保存某一时刻的三个HRV值
    class HrvSample
    {
        public int first = 0;
        public int second = 0;
        public int third = 0;

        public HrvSample()
        {

        }
    }
    /**
     * After aggregateHourly each list has 96 entries, and the index is hour * 4 + quarter.
     */
    private ArrayList<Integer> firstValues = new ArrayList<>();
    private ArrayList<Integer> secondValues = new ArrayList<>();
    private ArrayList<Integer> thirdValues = new ArrayList<>();

    /**
     * Keys come from formatTime(hour, minute) both when written in onHrv and when read in
     * aggregateHourly, so both sides must keep building them the same way.
     */
    private HashMap<String, HrvSample> samplesByTime = new HashMap<>();

    private long startTime;
    private long queryTime;
    public HrvReport()
    {

    }

    public HrvReport(Context context, long time, boolean newOnly)
    {
        super(context);

        queryTime = time;
        startTime = queryTime;

        // 从数据库中读取当前date已经生产的值
        String[] data = store.getDataForDayAndType(queryTime, DataType.HRV.ordinal(), newOnly);
        if (data!=null)
        {
            // 遍历每条记录
            for (String item : data) // item是record数据的hex表示
            {
                handleHex(item);
            }
        }

        aggregateHourly();
    }

    @Override
    public void onHrv(HrvFrame frame)  // 根据存取的data解析出时间和对应值，然后加入到samplesByTime
    {
        int hour = frame.getHour();
        // The minute is already rounded to a quarter, so a 9:37 sample lands in the 9:30 slot that
        // aggregateHourly looks up.
        int minute = frame.getMinute();

        // 当日时间对应的值
        int first = frame.getHeartRate();
        int second = frame.getStress();
        int third = frame.getCount();

        String key;
        HrvSample S = new HrvSample();
        S.first = first;
        S.second = second;
        S.third = third;
        key = formatTime(hour, minute);
        // put replaces any earlier value, so the last frame handled for a quarter hour wins.
        samplesByTime.put(key, S);
    }

    private void aggregateHourly()
    {
        // Clearing first means a repeat call refills the lists instead of appending another 96
        // entries.
        firstValues.clear();
        secondValues.clear();
        thirdValues.clear();

        for (int i = 0;i<24;i++)
        {
            double total_first = 0;
            double total_second = 0;
            double total_third = 0;
            for (int j = 0;j<4;j++)
            {
                // 从samplesByTime取出对应value
                String key = formatTime(i,j * 15);
                HrvSample S = samplesByTime.get(key);
                if (S != null) {
                    firstValues.add(S.first);
                    secondValues.add(S.second);
                    thirdValues.add(S.third);

                    total_third += S.third;
                    total_second += S.second;
                    total_first += S.first;
                } else {
                    firstValues.add(0);
                    secondValues.add(0);
                    thirdValues.add(0);
                }
            }

        }
    }

    /**
     * Returns the third value of each of the 96 slots as doubles, with zero for empty slots.
     */
    public double[] getValues()
    {
        double[] vals = new double[thirdValues.size()];
        for (int k=0;k<vals.length;k++)
        {
            vals[k] = thirdValues.get(k);
        }

        return vals;
    }

    public int getAverage()
    {
        return averageOf(getValues());
    }

    public long getStartTime()
    {
        return startTime;
    }

    /**
     * Averages only the nonzero entries, each truncated to int, using integer division: 0, 3.7 and
     * 5 give (3 + 5) / 2 = 4. All zeros or null gives 0.
     */
    public int averageOf(double[] vals)
    {
        if (vals!=null)
        {
            int t = 0;
            int c = 0;

            for (double v:vals)
            {
                if (v!=0)
                {
                    c++;
                    t+=(int)v;
                }
            }
            return c!=0 ? t/c : 0;
        }

        return 0;
    }
}
