package com.qualeno.ota;

public final class R$integer
{
    /**
     * This is a resource id; read the integer through Resources rather than using it as a length.
     */
    public static final int max_length_name = 2131427329;
}
