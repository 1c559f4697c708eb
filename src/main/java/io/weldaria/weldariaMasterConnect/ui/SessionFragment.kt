/*
 * Status screen shown once connected, using the connected string.
 */
package io.weldaria.weldariaMasterConnect.ui

import io.weldaria.masterConnect.R

class SessionFragment : StatusFragment(R.string.connected)
