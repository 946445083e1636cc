// Stand-in for the push-service SDK's application class (MivorioApplication's base): the push
// service is not rebuilt, so this is a plain android.app.Application.
package com.mivorio.dev603083.app835516;

import android.app.Application;

public class AirBopApplication extends Application {
}
