// Stand-in for the game's weather of a world (net.minecraft.world.level.saveddata.WeatherData): rain and thunder with their timers.
package net.minecraft.world.level.saveddata;

/** Plain: the timers are held; the stand-in has no weather cycle of its own. Not saved. */
public class WeatherData extends SavedData {
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public void setClearWeatherTime(int time) {
        clearWeatherTime = time;
    }

    public void setRainTime(int time) {
        rainTime = time;
    }

    public void setThunderTime(int time) {
        thunderTime = time;
    }
}
