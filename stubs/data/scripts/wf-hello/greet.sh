#!/bin/sh
# First task of wf-hello: prints the env variable and the input it was given.
echo "STAGE=$STAGE customer=$customer"
