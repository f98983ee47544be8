package com.peldara.dungeoncrusher.belnetec;

public final class R
{
}
