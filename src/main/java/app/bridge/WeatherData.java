/*
 * One parsed forecast: the current readings and, in json, the icon and the hourly and daily rows
 * that the weather page's script draws.
 */
package app.bridge;

import org.json.JSONObject;

public final class WeatherData {
    public final int temperature;
    public final int feelsLike;
    public final int humidity;
    public final int windSpeed;
    public final double windDirection;
    public final int weatherCode;
    public final String high;
    public final String low;
    public final Double uvIndex;
    public final Integer visibility;
    public final JSONObject json;

    public WeatherData(int temperature, int feelsLike, int humidity, int windSpeed, double windDirection,
            int weatherCode, String high, String low, Double uvIndex, Integer visibility, JSONObject json) {
        this.temperature = temperature;
        this.feelsLike = feelsLike;
        this.humidity = humidity;
        this.windSpeed = windSpeed;
        this.windDirection = windDirection;
        this.weatherCode = weatherCode;
        this.high = high;
        this.low = low;
        this.uvIndex = uvIndex;
        this.visibility = visibility;
        this.json = json;
    }
}
