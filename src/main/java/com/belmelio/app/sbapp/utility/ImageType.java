package com.belmelio.app.sbapp.utility;

/*****************************************************************************
 * Definitions
 *****************************************************************************/
class ImageType {

    // OAD Bootloader image type
    public static int EFL_OAD = 1;
}
