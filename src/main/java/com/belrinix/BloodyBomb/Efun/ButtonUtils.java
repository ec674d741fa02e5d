/*
 * Flags clicks under 500 ms apart using one static timestamp.
 */
package com.belrinix.BloodyBomb.Efun;

public class ButtonUtils 
{
	
    private static long lastClickTime = 0;
    
    public static boolean isFastDoubleClick() 
    {
          long time = System.currentTimeMillis();   
          if ( time - lastClickTime < 500) 
          {
              return true;   
          }   
          // Only accepted clicks reset it, so rejected ones don't extend the window.
          lastClickTime = time;   
          return false;   
    }

}
