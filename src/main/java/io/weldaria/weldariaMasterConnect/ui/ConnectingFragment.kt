/*
 * Status screen whose line comes from the connecting string.
 */
package io.weldaria.weldariaMasterConnect.ui

import io.weldaria.masterConnect.R

class ConnectingFragment : StatusFragment(R.string.connecting)
