package com.peldara.testapp;

public final class R {
}
