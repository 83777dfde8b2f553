/*
 * Declares an empty class with no members, state or behavior.
 */
package com.britelio.newapp

class `EpgNowProgram$$ExternalSyntheticBackport0`
