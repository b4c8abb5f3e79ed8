package co.valvilio;

interface FinishListener {

    void onFinished(boolean changed);
}
