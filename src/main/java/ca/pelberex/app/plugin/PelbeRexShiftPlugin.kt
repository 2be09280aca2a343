/*
 * The web app's way into the native shell: it reports that the courier page is ready, runs the
 * shift (start, manual break, end, state) and hands ops to the upload queue.
 */
package ca.pelberex.app.plugin

import ca.pelberex.app.boot.BootWatchdog
import ca.pelberex.app.queue.QueueModule
import ca.pelberex.app.shift.ShiftController
import ca.pelberex.app.shift.ShiftState
import com.getcapacitor.CapacitorPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import org.json.JSONObject

@CapacitorPlugin(name = "PelbeRexShift")
class PelbeRexShiftPlugin : Plugin() {
  @PluginMethod
  fun markReady(call: PluginCall) {
    BootWatchdog.onMarkReady(call.getString("page").orEmpty(), call.getString("screen").orEmpty())
    call.resolve()
  }

  @PluginMethod
  fun startShift(call: PluginCall) {
    val shiftId = call.getString("shiftId")
    val courierId = call.getString("courierId")
    if (shiftId.isNullOrBlank() || courierId.isNullOrBlank()) {
      return call.reject("startShift needs shiftId and courierId")
    }
    resolve(call, ShiftController.startShift(context, shiftId, courierId, call.getString("campaignId")))
  }

  @PluginMethod
  fun setManualBreak(call: PluginCall) {
    val onBreak = call.getBoolean("onBreak") ?: return call.reject("setManualBreak needs onBreak")
    resolve(call, ShiftController.setManualBreak(context, onBreak))
  }

  @PluginMethod
  fun endShift(call: PluginCall) = resolve(call, ShiftController.endShift(context))

  @PluginMethod
  fun getShiftState(call: PluginCall) = resolve(call, ShiftController.getShiftState(context))

  /** Queues one op for upload; the payload is kept as the JSON text the web sent. */
  @PluginMethod
  fun enqueue(call: PluginCall) {
    val kind = call.getString("kind")
    val key = call.getString("idempotencyKey")
    if (kind.isNullOrBlank() || key.isNullOrBlank()) {
      return call.reject("enqueue needs kind and idempotencyKey")
    }
    val payload = call.data.opt("payload")?.toString().orEmpty()
    QueueModule.enqueue(context, kind, key, payload, call.getString("fileUri"))
    call.resolve()
  }

  private fun resolve(call: PluginCall, state: ShiftState) {
    val result = JSObject()
    state.toMap().forEach { (key, value) -> result.put(key, JSONObject.wrap(value)) }
    call.resolve(result)
  }
}
