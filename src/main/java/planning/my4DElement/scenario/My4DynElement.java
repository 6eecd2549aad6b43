package planning.my4DElement.scenario;

public class My4DynElement
{
}
