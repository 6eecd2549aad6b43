package lorranix;

public interface IRvLorraNixListener
{
}
