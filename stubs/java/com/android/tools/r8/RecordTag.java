// Stand-in for R8's marker superclass of desugared records, which no library serves.
package com.android.tools.r8;

public abstract class RecordTag {}
