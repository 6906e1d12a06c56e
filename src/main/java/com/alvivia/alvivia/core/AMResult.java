/*
 * Integer status codes: 1 for success, 0 for a general failure, -1 for a connection failure.
 */
package com.alvivia.alvivia.core;

public class AMResult
{
    public static int Success = 1;
    public static int Failure = 0;
    public static int Failure_Connection = -1;
}
