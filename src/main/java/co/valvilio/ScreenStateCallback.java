package co.valvilio;

import com.selnofen.core.util.GenericEventType;

interface ScreenStateCallback {

    void onFinished(GenericEventType type);
}
