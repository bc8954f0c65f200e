package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.bridge.WeatherData;
import com.mo.client.ui.MainActivity;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Turning an Open-Meteo reply into the weather page's rows, and the code/angle wording. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();

    /** A reply whose current hour is the third hourly entry (14:00); hourly temps are 10, 11, 12 … */
    private static JSONObject reply(int hours, boolean withHourlyValues) throws JSONException {
        JSONObject current = new JSONObject().put("time", "2026-01-05T14:15").put("temperature_2m", 21.6)
                .put("apparent_temperature", 20.4).put("relative_humidity_2m", 55.2).put("is_day", 1)
                .put("weather_code", 0).put("wind_speed_10m", 12.5).put("wind_direction_10m", 200.0);
        JSONArray time = new JSONArray(), temp = new JSONArray(), code = new JSONArray(), visibility = new JSONArray();
        for (int i = 0; i < hours; i++) {
            time.put(String.format("2026-01-%02dT%02d:00", 5 + (12 + i) / 24, (12 + i) % 24));
            temp.put(10 + i);
            code.put(61);
            visibility.put(i == 0 ? 1000 : 24140);
        }
        JSONObject hourly = new JSONObject().put("time", time).put("visibility", visibility);
        if (withHourlyValues) hourly.put("temperature_2m", temp).put("weather_code", code);
        JSONObject daily = new JSONObject()
                .put("time", new JSONArray(List.of("2026-01-05", "2026-01-06", "2026-01-07", "2026-01-08", "2026-01-09", "2026-01-10")))
                .put("weather_code", new JSONArray(List.of(3, 61, 0, 95, 71, 45)))
                .put("temperature_2m_max", new JSONArray(List.of(24.4, 23, 22, 21, 20, 19)))
                .put("temperature_2m_min", new JSONArray(List.of(15.5, 14, 13, 12, 11, 10)))
                .put("uv_index_max", new JSONArray(List.of(6.35)));
        return new JSONObject().put("current", current).put("hourly", hourly).put("daily", daily);
    }

    @Test
    public void liveReplyFillsCurrentHourlyAndDaily() throws Exception {
        WeatherData wx = activity.parseWeather(reply(30, true), true);
        assertEquals(List.of(22, 20, 55, 13, 0), List.of(wx.temperature, wx.feelsLike, wx.humidity, wx.windSpeed, wx.weatherCode));
        assertEquals("24°", wx.high);
        assertEquals("16°", wx.low);
        assertEquals(6.35, wx.uvIndex, 0);
        assertEquals(Integer.valueOf(24), wx.visibility);
        assertEquals("sun", wx.json.getString("icon"));
        // From the current hour (index 2) in 3-hour steps, eight slots although more data follows;
        // the first slot shows the current reading.
        assertEquals(List.of("NOW 22° sun", "17:00 15° rain", "20:00 18° rain", "23:00 21° rain",
                "02:00 24° rain", "05:00 27° rain", "08:00 30° rain", "11:00 33° rain"), rows(wx, "hourly", "t", "temp", "k"));
        // Five days at most, the first named "Today".
        assertEquals(List.of("Today cloud Overcast 24° 16°", "Tue rain Rain 23° 14°", "Wed sun Clear 22° 13°",
                "Thu rain Thunderstorm 21° 12°", "Fri rain Snow 20° 11°"), rows(wx, "daily", "d", "k", "c", "hi", "lo"));
    }

    @Test
    public void keptOrShortRepliesFillWhatTheyHave() throws Exception {
        // Not live: the first slot shows its hour; 10 entries from index 2 give three slots;
        // without hourly temperatures and codes the other slots read "–" and the overcast icon.
        WeatherData wx = activity.parseWeather(reply(10, false), false);
        assertEquals(List.of("14:00 22° sun", "17:00 – cloud", "20:00 – cloud"), rows(wx, "hourly", "t", "temp", "k"));
        JSONObject noCurrent = reply(10, true);
        noCurrent.remove("current");
        assertThrows(JSONException.class, () -> activity.parseWeather(noCurrent, true));
    }

    @Test
    public void weatherCodesAreWordedAndDrawnByBand() {
        int[] codes = {0, 1, 2, 3, 44, 45, 48, 50, 51, 57, 58, 61, 67, 71, 77, 80, 82, 83, 95, 99, 100};
        String[] words = {"Clear", "Partly cloudy", "Partly cloudy", "Overcast", "—", "Fog", "Fog", "—", "Drizzle",
                "Drizzle", "—", "Rain", "Rain", "Snow", "Snow", "Showers", "Showers", "—", "Thunderstorm", "Thunderstorm", "—"};
        for (int i = 0; i < codes.length; i++) assertEquals("code " + codes[i], words[i], activity.weatherDescription(codes[i]));
        int[] iconCodes = {0, 1, 2, 3, 50, 51, 58, 99, 100};
        String[] byDay = {"sun", "partly", "partly", "cloud", "cloud", "rain", "rain", "rain", "cloud"};
        String[] byNight = {"moon", "cloud", "cloud", "cloud", "cloud", "rain", "rain", "rain", "cloud"};
        for (int i = 0; i < iconCodes.length; i++) {
            assertEquals("day " + iconCodes[i], byDay[i], activity.weatherIcon(iconCodes[i], true));
            assertEquals("night " + iconCodes[i], byNight[i], activity.weatherIcon(iconCodes[i], false));
        }
    }

    @Test
    public void windAnglesNameTheNearestCompassPoint() {
        double[] degrees = {0, 22.4, 22.5, 90, 200, -30, 350, 720};
        String[] points = {"N", "N", "NE", "E", "S", "NW", "N", "N"};
        for (int i = 0; i < degrees.length; i++) assertEquals("" + degrees[i], points[i], activity.compassDirection(degrees[i]));
    }

    private static List<String> rows(WeatherData wx, String list, String... keys) throws JSONException {
        JSONArray rows = wx.json.getJSONArray(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            List<String> values = new ArrayList<>();
            for (String key : keys) values.add(rows.getJSONObject(i).getString(key));
            out.add(String.join(" ", values));
        }
        return out;
    }
}
