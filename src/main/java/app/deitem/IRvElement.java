package app.deitem;

public interface IRvElement
{
}
