package com.ixsafen.Localytics;

public final class R
{
}
