/*
 * Entry activity that hands launch extras to the Compose app.
 */
package com.evvodex.apps

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

/**
 * Missing "tab" or "appointment_id" extras default to 0 in the call to AppointmentApp.
 */
class MainActivity : ComponentActivity() { override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); enableEdgeToEdge(); setContent { AppointmentApp(intent.getIntExtra("tab",0),intent.getIntExtra("appointment_id",0),"","") } } }
