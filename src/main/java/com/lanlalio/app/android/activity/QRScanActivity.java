/*
 * Turns a scanned code into a search: it starts the searchable activity named by LanlalioApp with
 * search_type set to qr_search and the decoded text in qr_result, then closes the scanner.
 */
package com.lanlalio.app.android.activity;

import android.content.Intent;

import com.lanlalio.app.android.LanlalioApp;

import java.util.Iterator;

import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRScanActivity extends QRScanActivityAbstract
{

  private static String TAG_SEARCH_TYPE = "search_type";
  private static String TAG_QR_SEARCH = "qr_search";
  private static String TAG_QR_RESULT = "qr_result";

  @Override
  protected void handlesymbols(SymbolSet syms)
  {
    Iterator<Symbol> iter = syms.iterator();
    while (iter.hasNext()) {
      Symbol sym = iter.next();

      // With several symbols, one intent goes out for each, because finish only marks the activity
      // to close and the loop goes on.
      Intent searchInfoIntent = new Intent(context, LanlalioApp.CLASS_SEARCHABLE_ACTIVITY);
      searchInfoIntent.putExtra(TAG_SEARCH_TYPE, TAG_QR_SEARCH);
      searchInfoIntent.putExtra(TAG_QR_RESULT, sym.getData());
      context.startActivity(searchInfoIntent);
      finish();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The base class either opens the camera or closes the screen, depending on the answer.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }
}
