package uy.com.jalriria.plugin.groupmanager;

/**
 * A message text paired with the time it was created.
 */
class MessageData
{
    private String message;
    private long time;

    /**
     * Constructor, may used within this package only.
     *
     * @param message the message text
     */
    MessageData(String message)
    {
        this.message = message;
        // Creation time in epoch milliseconds, taken once when the object is built.
        this.time = System.currentTimeMillis();
    }

    /**
     * Get the message
     *
     * @return message String
     */
    String getMessage()
    {
        return this.message;
    }

    /**
     * Get the message time
     *
     * @return time long
     */
    long getTime()
    {
        return this.time;
    }
}
