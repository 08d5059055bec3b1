/*
 * Keeps up to 10 floating score popups and draws digit strings from the iconJ strip. add takes the
 * first slot with zero life. drawAll, run once per frame, draws each live popup, moves it up one
 * pixel and counts its life down from 10; both steps pause while timerRunning. drawCounter eases a
 * shown number toward a target.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;

public final class Sprites {
  private static int[] popupX = new int[10];
  private static int[] popupY = new int[10];
  private static String[] popupText = new String[10];
  private static int[] popupLife = new int[10];

  public static void reset() {
    popupX = new int[10];
    popupY = new int[10];
    popupText = new String[10];
    popupLife = new int[10];
  }

  public static void add(String text, int x, int y) {
    for (int i = 0; i < popupLife.length; i++) {
      if (popupLife[i] == 0) {
        popupLife[i] = 10;
        popupX[i] = x;
        popupY[i] = y;
        popupText[i] = text;
        break;
      }
    }
  }

  public static void drawAll() {
    for (int i = 0; i < popupLife.length; i++) {
      if (popupLife[i] > 0) {
        Graphics graphics = Phase.graphics;
        // drawDigits draws right to left from x, so x is moved right by half the text width at 9
        // px per character.
        drawDigits(popupText[i],
          popupX[i] +
            9 * popupText[i].length() / 2 +
            (Device.width - Device.width) / 2,
          popupY[i]);
        if (!GameProgress.timerRunning) {
          popupY[i]--;
          popupLife[i]--;
        }
      }
    }
  }

  private static void drawDigits(String text, int x, int y) {
    int digitW = DrawUtils.imageWidth(Resources.iconJ);
    int digitH = DrawUtils.imageHeight(Resources.iconJ) / 11;

    for (int i = 0; i < text.length(); i++) {
      // Characters must be digits, for example '7' picks strip cell 7; neighbouring glyphs overlap
      // by 1 px.
      int digit = text.charAt(text.length() - i - 1) - 48;
      DirtyRegions.addImageRegion(Resources.iconJ, x, y, 0, digitH * digit, digitW, digitH);
      x -= digitW;
      x++;
    }
  }

  public static int drawCounter(Graphics g, int target, int current, int width, int x, int y) {
    if (current < target && !GameProgress.timerRunning) {
      int step;
      // Moves a fifth of the gap per call, at least 1. From 0 toward 100 it shows 20, 36, 48 and
      // so on, zero-padded to width digits.
      if ((step = (target - current) / 5) == 0) {
        step = 1;
      }

      current += step;
    }

    String s;
    for (s = "" + current; s.length() < width; s = '0' + s) {
      ;
    }
    drawDigits(s, x, y);
    return current;
  }
}
