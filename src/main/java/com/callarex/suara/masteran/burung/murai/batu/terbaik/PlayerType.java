/*
 * Declares an enum whose only constant is STREAM.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

enum PlayerType {
    STREAM
}
