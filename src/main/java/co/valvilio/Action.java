package co.valvilio;

interface Action {

    void run();
}
