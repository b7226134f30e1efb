/*
 * Hands a scan back to the caller instead of acting on it: a single symbol gives RESULT_OK with
 * its text in QR_SCAN_RESULT, and anything else gives RESULT_CANCELED.
 */
package com.lanlalio.app.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.lanlalio.app.android.cordova.plugin.QRScan;

import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRScanActivityIngame extends QRScanActivityAbstract
{

  @Override
  protected void handlesymbols(SymbolSet syms)
  {
    // Two symbols in one frame, for example, count as a failed scan.
    if(syms != null && syms.size() == 1) {
      Intent result = new Intent(this, QRScan.class);

      String resource = ((Symbol)syms.toArray()[0]).getData();

      result.putExtra("QR_SCAN_RESULT", resource);
      Log.d("LANLALIO QRScan", "Returning "+resource);
      setResult(Activity.RESULT_OK, result);
      finish();
    } else {
      Log.d("LANLALIO QRScan", "Failed scan! passed: "+syms);

      setResult(Activity.RESULT_CANCELED);
      finish();
    }

  }

}
