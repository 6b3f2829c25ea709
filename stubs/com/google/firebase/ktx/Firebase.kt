// Stand-in for Firebase's KTX entry object (receiver of the remoteConfig extension).
package com.google.firebase.ktx

object Firebase
