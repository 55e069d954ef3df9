import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The time of day at which the instance was created.
 */
public class ScheduleTime
{
    private Date time;


    public ScheduleTime()
    {
        time = new Date();
    }


    /**
     * Returns the time as "HH:mm:ss", for example "14:05:09".
     */
    public String toString()
    {
        // HH is the 24-hour clock, so 2 pm shows as "14".
        return new SimpleDateFormat("HH:mm:ss").format(time);
    }
}
