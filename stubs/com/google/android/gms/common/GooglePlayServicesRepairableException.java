// Stand-in for Google Play services' exception: Play services need an update (the stand-in never throws it).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception
{
}
