package com.qualeno.ota;

public final class R
{
}
