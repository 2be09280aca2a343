/*
 * When the process starts, attaches the Android clock source and installs diagnostics, in that
 * order, before any other component runs.
 */
package ca.pelberex.app

import android.app.Application

import ca.pelberex.app.diag.Diagnostics
import ca.pelberex.app.shift.AndroidClockSource

/**
 * Attaches the shift clock and installs diagnostics when the process starts,
 * before any Activity or Capacitor plugin exists.
 */
class PelbeRexApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    AndroidClockSource.attach(this)
    Diagnostics.install(this)
  }
}
